package com.normetra.operador.impressao

/**
 * Para onde vai o ticket.
 *
 * [dadosDoEvento] são os dados do evento, em json. Nulo quando não há nada a
 * dizer.
 */
enum class DestinoDoTicket(val dadosDoEvento: String?) {
    /**
     * Printing needs no event data, so this stays null.
     */
    IMPRESSORA(null),
    TELA("""{"meio":"tela"}"""),
}
