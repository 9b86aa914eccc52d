/*
 * Function object that takes an upload notice and passes it to the cash view model's dispensar.
 */
package com.normetra.windows.ui

import com.normetra.operador.caixa.CaixaViewModel
import com.normetra.operador.sincronizacao.AvisoDoUpload

internal class DispensarAvisoAcao(private val viewModel: CaixaViewModel) : (AvisoDoUpload) -> Unit {
    override fun invoke(aviso: AvisoDoUpload) = viewModel.dispensar(aviso)
}
