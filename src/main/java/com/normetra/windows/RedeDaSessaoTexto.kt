/*
 * Returns the session network as text, mapping a null result to an empty string.
 */
package com.normetra.windows

private class RedeDaSessaoTexto(private val origem: MontagemDoOperador) : () -> String {

    override fun invoke(): String = origem.redeDaSessao().orEmpty()
}
