/*
 * Immutable stay record: placa may be null, status defaults to StatusDaEstadia.ABERTA.valor, and
 * both flags default to false.
 */
package com.normetra.operador.mapa

import com.normetra.dados.StatusDaEstadia

data class EstadiaNaVaga(
    val id: String,
    val placa: String?,
    val entradaEm: String,
    val status: String = StatusDaEstadia.ABERTA.valor,
    val mensalista: Boolean = false,
    val baixaNaEntrada: Boolean = false,
)
