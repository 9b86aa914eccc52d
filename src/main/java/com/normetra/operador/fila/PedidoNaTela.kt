/*
 * Splits a queue item's actions for display: the first action becomes principal unless it is
 * CANCELAR. For example, [CANCELAR, X] gives no principal and two secundarias.
 */
package com.normetra.operador.fila

data class PedidoNaTela(
    val item: ItemDaFila,
    val acoes: List<AcaoDoPedido>,
    val vez: VezDoPedido? = null,
) {
    val principal: AcaoDoPedido?
        get() = acoes.firstOrNull()?.takeIf { it != AcaoDoPedido.CANCELAR }
    val secundarias: List<AcaoDoPedido>
        get() = acoes - setOfNotNull(principal)
}
