package com.normetra.ticket

/**
 * A quem a nota é emitida.
 *
 * Ambos os campos podem estar ausentes.
 *
 * @property nome nome informado, ou `null`.
 * @property documento documento informado, ou `null`.
 */
data class TomadorDoRecibo(
    val nome: String? = null,
    val documento: String? = null,
)
