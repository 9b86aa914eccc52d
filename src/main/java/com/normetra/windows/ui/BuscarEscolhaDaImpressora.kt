/*
 * Adapts EscolhaDaImpressoraViewModel.buscar into a () -> Unit callback; each invoke calls buscar
 * once.
 */
package com.normetra.windows.ui

import com.normetra.operador.impressao.EscolhaDaImpressoraViewModel

internal class BuscarEscolhaDaImpressora(private val viewModel: EscolhaDaImpressoraViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.buscar()
    }
}
