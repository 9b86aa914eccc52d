/*
 * Function object that passes each typed character to the new-entry view model's teclar.
 */
package com.normetra.windows.ui

import com.normetra.operador.patio.NovaEntradaViewModel

internal class TeclarNaEntradaAcao(private val viewModel: NovaEntradaViewModel) : (Char) -> Unit {
    override fun invoke(tecla: Char) = viewModel.teclar(tecla)
}
