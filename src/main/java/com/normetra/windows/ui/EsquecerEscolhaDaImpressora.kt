/*
 * Adapts EscolhaDaImpressoraViewModel.esquecer into a () -> Unit callback; each invoke calls
 * esquecer once.
 */
package com.normetra.windows.ui

import com.normetra.operador.impressao.EscolhaDaImpressoraViewModel

internal class EsquecerEscolhaDaImpressora(private val viewModel: EscolhaDaImpressoraViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.esquecer()
    }
}
