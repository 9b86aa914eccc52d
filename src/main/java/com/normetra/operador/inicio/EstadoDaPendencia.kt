package com.normetra.operador.inicio

/** Estado presentacional do toque principal na aba Pendências. */
data class EstadoDaPendencia(
    val pendencia: PendenciaDaFila? = null,
    val aceitando: Boolean = false,
    val mensagem: String? = null,
)
