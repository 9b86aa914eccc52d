/*
 * Holds the stay data used at exit. Placa, ticket, category, sector and price version may be null.
 * Status defaults to ABERTA's valor, and the three flags default to false.
 */
package com.normetra.operador.saida

import com.normetra.dados.StatusDaEstadia

data class EstadiaParaSaida(
    val id: String,
    val placa: String?,
    val numeroTicket: String?,
    val entradaEm: String,
    val categoriaVeiculoId: String?,
    val setorId: String?,
    val tabelaPrecoVersaoId: String?,
    val status: String = StatusDaEstadia.ABERTA.valor,
    val treinamento: Boolean = false,
    val mensalista: Boolean = false,
    val baixaNaEntrada: Boolean = false,
)
