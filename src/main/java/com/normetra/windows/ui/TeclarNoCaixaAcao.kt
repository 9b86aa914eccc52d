/*
 * Function object that passes each typed character, one per call, to the cash-movement view
 * model's teclar.
 */
package com.normetra.windows.ui

import com.normetra.operador.caixa.MovimentoDoCaixaViewModel

internal class TeclarNoCaixaAcao(private val viewModel: MovimentoDoCaixaViewModel) : (Char) -> Unit {
    override fun invoke(tecla: Char) = viewModel.teclar(tecla)
}
