package com.normetra.operador.saida

/** Cobrança anterior da estadia. */
internal class CobrancaAnterior(
    val id: String,
    val valorPago: String?,
    val status: String?,
)
