/*
 * Wraps the cash view model's fechar call as a no-argument function object.
 */
package com.normetra.windows.ui

import com.normetra.operador.caixa.CaixaViewModel

internal class FecharCaixaAcao(private val viewModel: CaixaViewModel) : () -> Unit {
    override fun invoke() = viewModel.fechar()
}
