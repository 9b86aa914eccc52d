package com.normetra.operador.impressao

import kotlin.time.Instant

/**
 * Um pedido de impressão pendente.
 *
 * @property id o identificador do pedido
 * @property estadiaId a estadia a que o pedido se refere, quando a tem
 * @property pedidoEm quando o pedido foi feito, quando conhecido
 */
data class PedidoPendente(
    val id: String,
    val estadiaId: String?,
    val pedidoEm: Instant?,
    val tipo: TipoDoPedido = TipoDoPedido.TICKET,
    val documento: String? = null,
)
