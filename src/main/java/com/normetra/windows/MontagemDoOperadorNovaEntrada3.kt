/*
 * Exposes ticket assembly as a plain function from a stay ticket to a printed ticket, returning
 * whatever `montar` builds.
 */
package com.normetra.windows

import com.normetra.operador.impressao.EmissaoDoTicket
import com.normetra.operador.impressao.TicketDaEstadia
import com.normetra.ticket.TicketImpresso

internal class MontagemDoOperadorNovaEntrada3(
    private val emissao: EmissaoDoTicket,
) : (TicketDaEstadia) -> TicketImpresso {
    override fun invoke(p1: TicketDaEstadia): TicketImpresso = emissao.montar(p1)
}
