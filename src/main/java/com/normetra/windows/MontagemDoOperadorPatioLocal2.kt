/*
 * Turns the emission service's signature lookup into a function from a stay ticket to an optional
 * string, and a null result passes through unchanged.
 */
package com.normetra.windows

import com.normetra.operador.impressao.EmissaoDoTicket
import com.normetra.operador.impressao.TicketDaEstadia

internal class MontagemDoOperadorPatioLocal2(
    private val emissao: EmissaoDoTicket,
) : (TicketDaEstadia) -> String? {
    override fun invoke(p1: TicketDaEstadia): String? =
        emissao.assinatura(p1)
}
