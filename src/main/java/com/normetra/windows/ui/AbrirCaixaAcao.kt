/*
 * Wraps the cash view model's abrir call as a no-argument function object.
 */
package com.normetra.windows.ui

import com.normetra.operador.caixa.CaixaViewModel

internal class AbrirCaixaAcao(private val viewModel: CaixaViewModel) : () -> Unit {
    override fun invoke() = viewModel.abrir()
}
