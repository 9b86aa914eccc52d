package com.normetra.operador.impressao

import kotlin.time.Instant

/**
 * Um pedido de impressão recusado, com o [motivo] e o momento da recusa.
 */
data class PedidoRecusado(
    val pedidoId: String?,
    val celularId: String?,
    val motivo: MotivoDaRecusa,
    val recusadoEm: Instant,
    val placa: String?,
    val numeroTicket: String?,
)
