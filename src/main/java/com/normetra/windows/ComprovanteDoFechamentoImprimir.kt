/*
 * Turns ImpressaoDoTicket into a suspend function value, so the closing receipt print step can be
 * passed as a plain function.
 */
package com.normetra.windows

import com.normetra.operador.impressao.EstadiaDoPedido
import com.normetra.operador.impressao.ImpressaoDoTicket
import com.normetra.operador.impressao.ResultadoDaImpressao
import com.normetra.ticket.DocumentoImpresso

/**
 * Imprime o comprovante de fechamento pela impressão do ticket.
 */
internal class ComprovanteDoFechamentoImprimir(
    private val impressao: ImpressaoDoTicket,
) : suspend (DocumentoImpresso, EstadiaDoPedido) -> ResultadoDaImpressao {

    /**
     * Passes document and estadia through unchanged and returns ResultadoDaImpressao as given; it
     * must be called from a coroutine.
     */
    override suspend fun invoke(documento: DocumentoImpresso, estadia: EstadiaDoPedido) =
        impressao.imprimir(documento, estadia)
}
