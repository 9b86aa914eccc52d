package com.normetra.operador.servico

/** O pedido conferido. */
internal data class PedidoConferido(
    val servico: ServicoDoCatalogo,
    val quantidade: QuantidadeDoServico,
    val valor: Long,
)
