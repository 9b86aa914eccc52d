/*
 * Adapts LiberacaoSemTicketViewModel.liberar into a () -> Unit callback; each invoke calls liberar
 * once.
 */
package com.normetra.windows.ui

import com.normetra.operador.fila.LiberacaoSemTicketViewModel

internal class LiberarSemTicket(private val viewModel: LiberacaoSemTicketViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.liberar()
    }
}
