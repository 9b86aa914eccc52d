package com.normetra.operador.impressao

import kotlin.time.Instant

/** O desfecho de um pedido de impressão. */
data class Tratamento(
    val impresso: Boolean,
    val motivo: String?,
    val em: Instant,
    val expirado: Boolean = false,
)
