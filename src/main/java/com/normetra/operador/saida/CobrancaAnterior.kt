package com.normetra.operador.saida

/** Cobrança anterior da estadia. */
private class CobrancaAnterior(
    val id: String,
    val valorPago: String?,
    val status: String?,
)
