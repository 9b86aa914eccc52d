package com.normetra.operador.caixa

/** O caixa aberto neste aparelho. */
data class CaixaDoAparelho(
    val id: String,
    val operadorId: String,
    val abertoEm: String,
    val valorAbertura: Long,
    val treinamento: Boolean = false,
)
