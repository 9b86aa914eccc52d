package com.normetra.operador.servico

/** O pedido conferido. */
private data class PedidoConferido(
    val servico: ServicoDoCatalogo,
    val quantidade: QuantidadeDoServico,
    val valor: Long,
)
