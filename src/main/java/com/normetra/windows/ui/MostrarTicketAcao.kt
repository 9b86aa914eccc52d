/*
 * No-argument function object that forwards each call to the new-entry view model's mostrarTicket.
 */
package com.normetra.windows.ui

import com.normetra.operador.patio.NovaEntradaViewModel

internal class MostrarTicketAcao(private val viewModel: NovaEntradaViewModel) : () -> Unit {
    override fun invoke() = viewModel.mostrarTicket()
}
