/*
 * No-argument function object that forwards each call to the new-entry view model's
 * fecharTicketNaTela.
 */
package com.normetra.windows.ui

import com.normetra.operador.patio.NovaEntradaViewModel

internal class FecharTicketNaTelaAcao(private val viewModel: NovaEntradaViewModel) : () -> Unit {
    override fun invoke() = viewModel.fecharTicketNaTela()
}
