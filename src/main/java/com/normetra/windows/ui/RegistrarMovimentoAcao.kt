/*
 * No-argument function object that forwards each call to the cash-movement view model's registrar.
 */
package com.normetra.windows.ui

import com.normetra.operador.caixa.MovimentoDoCaixaViewModel

internal class RegistrarMovimentoAcao(private val viewModel: MovimentoDoCaixaViewModel) : () -> Unit {
    override fun invoke() = viewModel.registrar()
}
