@file:JvmName("TicketImpressoKt")

package com.normetra.ticket

/** Marca o bloco como fora da faixa quando o ticket tem faixa. */
fun soSemAFaixa(temFaixa: Boolean, bloco: BlocoDoTicket): BlocoDoTicket =
    if (temFaixa) BlocoDoTicket.SemFaixa(bloco) else bloco
