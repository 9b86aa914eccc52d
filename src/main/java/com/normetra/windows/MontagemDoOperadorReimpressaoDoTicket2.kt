/*
 * Same ticket assembly as a plain function: the stay ticket goes to `montar`, and the printed
 * ticket comes straight back.
 */
package com.normetra.windows

import com.normetra.operador.impressao.EmissaoDoTicket
import com.normetra.operador.impressao.TicketDaEstadia
import com.normetra.ticket.TicketImpresso

internal class MontagemDoOperadorReimpressaoDoTicket2(
    private val emissao: EmissaoDoTicket,
) : (TicketDaEstadia) -> TicketImpresso {
    override fun invoke(p1: TicketDaEstadia): TicketImpresso = emissao.montar(p1)
}
