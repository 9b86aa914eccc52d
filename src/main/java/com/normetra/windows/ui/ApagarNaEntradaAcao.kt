/*
 * No-argument function object that forwards each call to the new-entry view model's apagar.
 */
package com.normetra.windows.ui

import com.normetra.operador.patio.NovaEntradaViewModel

internal class ApagarNaEntradaAcao(private val viewModel: NovaEntradaViewModel) : () -> Unit {
    override fun invoke() = viewModel.apagar()
}
