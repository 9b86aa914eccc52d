package com.normetra.operador.fila

/** O estado de envio de uma conversa: enviando, ou uma mensagem para o operador. */
internal data class Envio(
    val enviando: Boolean = false,
    val mensagem: String? = null,
)
