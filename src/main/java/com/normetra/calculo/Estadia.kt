/*
 * Gathers a stay's entry and exit epoch milliseconds, zone string, category, sector, pricing
 * inputs, dynamic rules, optional discounts and lost-ticket flag.
 */
package com.normetra.calculo

data class Estadia(
    val entradaMs: Long,
    val saidaMs: Long,
    val fuso: String,
    val categoria: String,
    val setor: String,
    val tabela: Tabela,
    val unidade: Unidade,
    val dinamicas: List<RegraDinamica> = emptyList(),
    val desconto: Desconto? = null,
    val descontosManuais: List<DescontoManual> = emptyList(),
    val ticketPerdido: Boolean = false,
)
