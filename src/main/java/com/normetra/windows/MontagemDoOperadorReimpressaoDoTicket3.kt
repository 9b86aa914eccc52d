/*
 * Fetches a ticket from the server by a string key, exposed as a suspending one-argument function
 * that forwards to `buscar`.
 */
package com.normetra.windows

import com.normetra.operador.impressao.TicketDoServidor
import com.normetra.operador.impressao.TicketNoServidor

internal class MontagemDoOperadorReimpressaoDoTicket3(
    private val servidor: TicketNoServidor,
) : suspend (String) -> TicketDoServidor {
    override suspend operator fun invoke(p1: String): TicketDoServidor =
        servidor.buscar(p1)
}
