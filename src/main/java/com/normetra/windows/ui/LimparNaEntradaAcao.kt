/*
 * No-argument function object that forwards each call to the new-entry view model's limpar.
 */
package com.normetra.windows.ui

import com.normetra.operador.patio.NovaEntradaViewModel

internal class LimparNaEntradaAcao(private val viewModel: NovaEntradaViewModel) : () -> Unit {
    override fun invoke() = viewModel.limpar()
}
