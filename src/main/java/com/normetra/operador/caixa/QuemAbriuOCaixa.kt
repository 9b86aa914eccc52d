package com.normetra.operador.caixa

/**
 * Quem abriu o caixa.
 */
data class QuemAbriuOCaixa(
    val caixaId: String,
    val nome: String,
)
