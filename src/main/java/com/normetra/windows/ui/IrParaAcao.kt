/*
 * Function object that passes an integer position to the new-entry view model's irPara.
 */
package com.normetra.windows.ui

import com.normetra.operador.patio.NovaEntradaViewModel

internal class IrParaAcao(private val viewModel: NovaEntradaViewModel) : (Int) -> Unit {
    override fun invoke(posicao: Int) = viewModel.irPara(posicao)
}
