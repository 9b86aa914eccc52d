/*
 * Sealed value input made of one typed Char, or the Apagar and Confirmar objects.
 */
package com.normetra.windows.ui

sealed interface ComandoDoValor {
    data class Digito(val digito: Char) : ComandoDoValor
    data object Apagar : ComandoDoValor
    data object Confirmar : ComandoDoValor
}
