/*
 * Exposes RecusasDoWindows as a suspending function: each refused request handed in is passed on
 * to registrar.
 */
package com.normetra.windows

import com.normetra.operador.impressao.PedidoRecusado
import com.normetra.operador.impressao.RecusasDoWindows

internal class RecusaDoPedido(private val recusas: RecusasDoWindows) : suspend (PedidoRecusado) -> Unit {
    override suspend fun invoke(pedido: PedidoRecusado) = recusas.registrar(pedido)
}
