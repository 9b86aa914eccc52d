package com.normetra.operador.fila

/** O pedido e a estadia juntos. */
data class PedidoSemTicket(
    val pedidoId: String,
    val estadiaId: String,
    val placa: String?,
    val unidadeId: String,
)
