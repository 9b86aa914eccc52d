package com.normetra.operador.caixa

/**
 * As a data class, equality compares all four fields, offline included.
 */
data class FechamentoDoCaixa(
    val caixaId: String,
    /** A contagem de fechamento. */
    val contagem: Long,
    val motivo: MotivoDoFechamento,
    /** true se o fechamento foi feito sem conexão. */
    val offline: Boolean,
)
