/*
 * Adapts reprinting to a suspending function taking a stay ticket and a string, forwarding both
 * unchanged to `reimprimir` and returning its print result.
 */
package com.normetra.windows

import com.normetra.operador.impressao.ImpressaoDoTicket
import com.normetra.operador.impressao.ResultadoDaImpressao
import com.normetra.operador.impressao.TicketDaEstadia

internal class MontagemDoOperadorReimpressaoDoTicket1(
    private val impressao: ImpressaoDoTicket,
) : suspend (TicketDaEstadia, String) -> ResultadoDaImpressao {
    override suspend operator fun invoke(p1: TicketDaEstadia, p2: String): ResultadoDaImpressao =
        impressao.reimprimir(p1, p2)
}
