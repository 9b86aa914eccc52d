/*
 * Holds a pedido id and a suspend callback that takes a String and returns a MudancaDoPedido.
 */
package com.normetra.operador.saida

import com.normetra.dados.MudancaDoPedido

class EntregaAposASaida(
    val pedidoId: String,
    val entregar: suspend (String) -> MudancaDoPedido,
)
