/*
 * Wraps the exit view model's voltarABusca call as a no-argument function object.
 */
package com.normetra.windows.ui

import com.normetra.operador.saida.SaidaViewModel

internal class VoltarABuscaAcao(private val viewModel: SaidaViewModel) : () -> Unit {
    override fun invoke() = viewModel.voltarABusca()
}
