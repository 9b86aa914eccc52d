/*
 * Immutable value holding a required texto, a nullable rotulo and acao, and two flags that default
 * to false.
 */
package com.normetra.windows.ui


data class VersaoNaTela(
    val texto: String,
    val rotulo: String? = null,
    val acao: AcaoDaVersaoNova? = null,
    val ocupado: Boolean = false,
    val comPassoAPasso: Boolean = false,
)
