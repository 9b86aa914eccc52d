/*
 * Forwards a document and an order's stay to the printing service's `imprimir` from a suspending
 * two-argument function, returning the print result unchanged. The code is the same as the receipt
 * adapter's.
 */
package com.normetra.windows

import com.normetra.operador.impressao.EstadiaDoPedido
import com.normetra.operador.impressao.ImpressaoDoTicket
import com.normetra.operador.impressao.ResultadoDaImpressao
import com.normetra.ticket.DocumentoImpresso

internal class MontagemDoOperadorRelatorioDoDia1(
    private val impressao: ImpressaoDoTicket,
) : suspend (DocumentoImpresso, EstadiaDoPedido) -> ResultadoDaImpressao {
    override suspend operator fun invoke(p1: DocumentoImpresso, p2: EstadiaDoPedido): ResultadoDaImpressao =
        impressao.imprimir(p1, p2)
}
