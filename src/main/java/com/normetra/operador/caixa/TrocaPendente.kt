package com.normetra.operador.caixa

/** Uma troca pendente: o caixa e a contagem. */
internal data class TrocaPendente(
    val caixa: CaixaDoAparelho,
    val contagem: Long,
)
