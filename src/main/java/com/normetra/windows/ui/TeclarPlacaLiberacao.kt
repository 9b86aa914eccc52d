/*
 * Adapts teclarPlaca into a (Char) -> Unit callback that passes one character per invoke to
 * LiberacaoSemTicketViewModel.
 */
package com.normetra.windows.ui

import com.normetra.operador.fila.LiberacaoSemTicketViewModel

internal class TeclarPlacaLiberacao(private val viewModel: LiberacaoSemTicketViewModel) : (Char) -> Unit {
    override fun invoke(caractere: Char) {
        viewModel.teclarPlaca(caractere)
    }
}
