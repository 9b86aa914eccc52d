package com.normetra.operador.saida

import com.normetra.operador.desconto.DescontosDaCobranca

/**
 * O que o operador marcou na hora de cobrar a saída.
 */
data class OpcoesDaCobranca(
    val ticketPerdido: Boolean = false,
    val descontos: DescontosDaCobranca = DescontosDaCobranca(),
)
