/*
 * No-argument function object that forwards each call to the cash-movement view model's apagar.
 */
package com.normetra.windows.ui

import com.normetra.operador.caixa.MovimentoDoCaixaViewModel

internal class ApagarNoCaixaAcao(private val viewModel: MovimentoDoCaixaViewModel) : () -> Unit {
    override fun invoke() = viewModel.apagar()
}
