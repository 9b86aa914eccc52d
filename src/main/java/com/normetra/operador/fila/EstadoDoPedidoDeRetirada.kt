package com.normetra.operador.fila

/**
 * Tudo que a tela do pedido de retirada pinta, num estado só.
 */
data class EstadoDoPedidoDeRetirada(
    val permitido: Boolean = false,
    /** Ligado enquanto o pedido está sendo enviado. */
    val enviando: Boolean = false,
    /** A mensagem mostrada na tela. */
    val mensagem: String? = null,
)
