package com.normetra.operador.mapa

/** Um setor da unidade. */
data class SetorLocal(val id: String, val nome: String, val cor: String?)
