/*
 * No-argument function object that forwards each call to the new-entry view model's
 * naoUsarReserva.
 */
package com.normetra.windows.ui

import com.normetra.operador.patio.NovaEntradaViewModel

internal class NaoUsarReservaAcao(private val viewModel: NovaEntradaViewModel) : () -> Unit {
    override fun invoke() = viewModel.naoUsarReserva()
}
