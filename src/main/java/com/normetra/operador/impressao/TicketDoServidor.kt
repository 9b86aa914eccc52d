package com.normetra.operador.impressao

/**
 * Resultado da busca de um ticket no servidor.
 *
 *  - [Achado]: o servidor devolveu a estadia.
 *  - [Indisponivel]: não foi possível obter o ticket; [Indisponivel.motivo] diz por quê.
 */
sealed interface TicketDoServidor {
    /**
     * Holds the same print-side type that da builds locally.
     */
    data class Achado(val estadia: TicketDaEstadia) : TicketDoServidor

    /**
     * The reason is free text only.
     */
    data class Indisponivel(val motivo: String) : TicketDoServidor
}
