/*
 * Turns WindowsPadrao.marcar into a suspend function that takes the marked flag and returns
 * nothing.
 */
package com.normetra.windows

import com.normetra.operador.impressao.WindowsPadrao

private class MarcacaoDosCelulares(private val origem: WindowsPadrao) : suspend (Boolean) -> Unit {

    override suspend fun invoke(marcado: Boolean) = origem.marcar(marcado)
}
