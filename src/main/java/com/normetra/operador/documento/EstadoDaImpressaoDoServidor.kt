/*
 * Server-print screen state; every flag starts false and the message starts null.
 */
package com.normetra.operador.documento

data class EstadoDaImpressaoDoServidor(
    val disponivel: Boolean = false,
    val ocupado: Boolean = false,
    val mensagem: String? = null,
    val falhou: Boolean = false,
)
