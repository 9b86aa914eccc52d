/*
 * Stay row where unit, status, entry time, training flag and receipt taker are always present,
 * while ticket, plate, exit and vehicle are optional.
 */
package com.normetra.operador.recibo

import com.normetra.ticket.TomadorDoRecibo

internal class LinhaDaEstadia(
    val unidadeId: String,
    val status: String,
    val numeroTicket: String?,
    val placa: String?,
    val entradaEm: String,
    val saidaEm: String?,
    val treinamento: Boolean,
    val veiculo: String?,
    val tomador: TomadorDoRecibo,
)
