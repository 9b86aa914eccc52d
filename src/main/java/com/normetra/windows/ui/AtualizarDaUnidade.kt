/*
 * Wraps an Atualizacao as a no-argument function whose invocation calls atualizar.
 */
package com.normetra.windows.ui

import com.normetra.operador.sincronizacao.Atualizacao

private class AtualizarDaUnidade(private val receiver: Atualizacao) : () -> Unit {
    override fun invoke() = receiver.atualizar()
}
