package com.normetra.operador.fila

import com.normetra.dados.PedidoNaFila

/**
 * O pedido com os detalhes, quando já se conhecem. Os detalhes podem nunca chegar — a fila
 * funciona sem eles.
 */
data class PedidoDaFila(
    val pedido: PedidoNaFila,
    val detalhes: DetalhesDoPedido?,
)
