/*
 * Function object that forwards the typed reason text to the cash-movement view model's
 * escreverMotivo.
 */
package com.normetra.windows.ui

import com.normetra.operador.caixa.MovimentoDoCaixaViewModel

internal class EscreverMotivoAcao(private val viewModel: MovimentoDoCaixaViewModel) : (String) -> Unit {
    override fun invoke(motivo: String) = viewModel.escreverMotivo(motivo)
}
