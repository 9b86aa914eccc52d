/*
 * Adapts LiberacaoSemTicketViewModel.apagarPlaca into a () -> Unit callback, so the UI can pass it
 * as a handler.
 */
package com.normetra.windows.ui

import com.normetra.operador.fila.LiberacaoSemTicketViewModel

internal class ApagarPlacaLiberacao(private val viewModel: LiberacaoSemTicketViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.apagarPlaca()
    }
}
