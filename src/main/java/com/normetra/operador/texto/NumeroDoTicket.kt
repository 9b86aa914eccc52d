package com.normetra.operador.texto

/** Como o número do ticket aparece na tela — sem número, vira o rótulo "criado pelo QR". */
object NumeroDoTicket {
    const val CRIADO_PELO_QR = "Ticket criado pelo QR"

    /**
     * Only null becomes the label; an empty number stays empty.
     */
    fun naTela(numeroTicket: String?): String = numeroTicket ?: CRIADO_PELO_QR
}
