package com.normetra.operador.fila

/** O que o atendente pode fazer com um pedido de retirada. */
enum class AcaoDoPedido(val rotulo: String) {
    /**
     * Reordering these constants changes their ordinal and the order of entries.
     */
    ACEITAR("Aceitar"),
    A_CAMINHO("A caminho"),
    PRONTO("Pronto"),
    ENTREGAR("Entregar"),
    LER_TICKET("Ler ticket"),
    CANCELAR("Cancelar"),
}
