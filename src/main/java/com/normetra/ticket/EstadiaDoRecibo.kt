package com.normetra.ticket

import kotlin.time.Instant

/**
 * A estadia que o recibo conta.
 */
data class EstadiaDoRecibo(
    val numeroTicket: String?,
    val placa: String?,
    val veiculo: String?,
    val entradaEm: Instant,
    val saidaEm: Instant?,
    /** Recibo de treinamento; `false` por padrão. */
    val treinamento: Boolean = false,
)
