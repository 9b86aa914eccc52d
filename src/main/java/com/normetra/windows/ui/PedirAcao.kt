/*
 * Two-argument function object that passes a record action and its text, in that order, to the
 * new-entry view model's pedir.
 */
package com.normetra.windows.ui

import com.normetra.operador.patio.AcaoNoRegistro
import com.normetra.operador.patio.NovaEntradaViewModel

internal class PedirAcao(private val viewModel: NovaEntradaViewModel) : (AcaoNoRegistro, String) -> Unit {
    override fun invoke(acao: AcaoNoRegistro, texto: String) = viewModel.pedir(acao, texto)
}
