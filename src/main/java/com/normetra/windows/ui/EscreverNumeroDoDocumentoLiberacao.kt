/*
 * Adapts escreverNumeroDoDocumento into a (String) -> Unit callback that forwards each string
 * unchanged to LiberacaoSemTicketViewModel.
 */
package com.normetra.windows.ui

import com.normetra.operador.fila.LiberacaoSemTicketViewModel

internal class EscreverNumeroDoDocumentoLiberacao(private val viewModel: LiberacaoSemTicketViewModel) : (String) -> Unit {
    override fun invoke(numero: String) {
        viewModel.escreverNumeroDoDocumento(numero)
    }
}
