package com.normetra.operador.impressao

import com.normetra.ticket.TicketImpresso

/** O estado da tela de reimpressão. */
internal data class EdicaoDaReimpressao(
    /** Uma impressão em curso. */
    val trabalhando: Boolean = false,

    /** Aviso da última tentativa. Nulo quando não houve erro. */
    val erro: String? = null,

    val resultado: ResultadoDaImpressao? = null,

    val ticketNaTela: TicketImpresso? = null,
)
