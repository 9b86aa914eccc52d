package com.normetra.operador.estadia

import com.normetra.operador.texto.NumeroDoTicket

/**
 * A estadia que o operador quer corrigir.
 */
data class EstadiaParaMudar(
    val id: String,
    val unidadeId: String,
    val placa: String?,
    val numeroTicket: String?,
    val entradaEm: String,
    val status: String,
    val treinamento: Boolean,
    val duplicadaDe: String?,
) {
    /** O ticket como a tela mostra. */
    val ticket: String get() = NumeroDoTicket.naTela(numeroTicket)
}
