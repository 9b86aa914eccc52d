/*
 * No-argument function object that calls the same registrar method on the cash-movement view model
 * as RegistrarMovimentoAcao.
 */
package com.normetra.windows.ui

import com.normetra.operador.caixa.MovimentoDoCaixaViewModel

internal class RegistrarMovimentoAlternativoAcao(private val viewModel: MovimentoDoCaixaViewModel) : () -> Unit {
    override fun invoke() = viewModel.registrar()
}
