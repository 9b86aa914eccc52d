package com.normetra.operador.mapa

/** Um item e quantas vagas o andar tem nele. */
data class Contagem<T>(val item: T, val quantidade: Int)
