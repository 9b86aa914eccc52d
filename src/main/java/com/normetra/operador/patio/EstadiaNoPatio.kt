package com.normetra.operador.patio

import com.normetra.operador.texto.NumeroDoTicket

/** Um carro dentro do estacionamento, no formato em que a tela mostra. */
data class EstadiaNoPatio(
    val id: String,
    val placa: String?,
    val numeroTicket: String?,
    val entradaEm: String,
    val duplicadaDe: String? = null,
    val dispositivoEntradaId: String? = null,
    val paga: Boolean = false,
    val treinamento: Boolean = false,
    val mensalista: Boolean = false,
) {
    /** Como o ticket aparece na tela, formatado por [NumeroDoTicket]. */
    val ticket: String
        get() = NumeroDoTicket.naTela(numeroTicket)
}
