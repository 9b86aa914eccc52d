package com.normetra.operador.estadia

/** Os nomes gravados como tipo do evento da estadia. */
enum class TipoDeEvento(val valor: String) {
    /**
     * valor is the text stored; changing it leaves existing rows with the old text.
     */
    TICKET_PERDIDO("ticket_perdido"),
    CANCELAMENTO("cancelamento"),
    REABERTURA("reabertura"),
    CORRECAO_PLACA("correcao_placa"),
    MUDANCA_VAGA("mudanca_vaga"),
    EVASAO("evasao"),
    REIMPRESSAO_TICKET("reimpressao_ticket"),
}
