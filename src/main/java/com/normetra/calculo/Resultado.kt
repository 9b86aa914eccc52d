package com.normetra.calculo

/** O que o cálculo cobra e o [detalhamento] de cada cobrança. */
data class Resultado(
    /** Total a cobrar. */
    val valor: Long,
    /** Cada cobrança feita. */
    val detalhamento: List<Linha>,
)
