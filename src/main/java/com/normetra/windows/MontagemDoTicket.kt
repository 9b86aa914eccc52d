package com.normetra.windows

import com.normetra.operador.impressao.EmissaoDoTicket
import com.normetra.operador.impressao.TicketDaEstadia
import com.normetra.ticket.TicketImpresso

/** Monta o ticket impresso a partir do ticket da estadia. */
internal class MontagemDoTicket(private val emissao: EmissaoDoTicket) : (TicketDaEstadia) -> TicketImpresso {
    /**
     * Not suspending, so building the ticket can run outside a coroutine.
     */
    override fun invoke(ticket: TicketDaEstadia): TicketImpresso = emissao.montar(ticket)
}
