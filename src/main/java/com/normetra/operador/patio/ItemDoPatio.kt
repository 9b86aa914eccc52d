package com.normetra.operador.patio

import com.normetra.operador.texto.NumeroDoTicket

/**
 * Uma linha da lista "no pátio".
 *
 * É o que o operador enxerga: a placa, o número do ticket e a entrada. `placa` e `numeroTicket`
 * podem faltar na linha.
 */
data class ItemDoPatio(
    val estadiaId: String,
    val placa: String?,
    val numeroTicket: String?,
    val entrada: String,
    /** Se a estadia é de mensalista. */
    val mensalista: Boolean = false,
) {
    /** O número do ticket como aparece na tela. */
    val ticket: String get() = NumeroDoTicket.naTela(numeroTicket)
}
