package com.normetra.operador.desconto

/** Como o desconto manual foi autorizado. */
data class AutorizacaoDoDesconto(
    val metodo: MetodoDeAutorizacao,
    val autorizadoPor: String? = null,
)
