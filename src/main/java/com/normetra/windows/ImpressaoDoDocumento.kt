/*
 * Wraps ImpressaoDoTicket as a suspending function, so a built document can be passed along and
 * printed.
 */
package com.normetra.windows

import com.normetra.operador.impressao.ImpressaoDoTicket
import com.normetra.operador.impressao.ResultadoDaImpressao
import com.normetra.ticket.DocumentoImpresso

/** Imprime o documento montado. */
internal class ImpressaoDoDocumento(private val impressao: ImpressaoDoTicket) : suspend (DocumentoImpresso) -> ResultadoDaImpressao {
    /**
     * Returns the outcome from ImpressaoDoTicket unchanged, so the caller decides how to act on
     * it.
     */
    override suspend fun invoke(documento: DocumentoImpresso): ResultadoDaImpressao = impressao.imprimir(documento)
}
