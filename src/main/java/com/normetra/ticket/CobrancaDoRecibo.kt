package com.normetra.ticket

/**
 * A cobrança que o recibo conta, em centavos: o valor do estacionamento, os descontos, o total
 * pago e os serviços cobrados à parte.
 */
data class CobrancaDoRecibo(
    val valorBruto: Long,
    val valorDescontos: Long,
    val valorTotal: Long,
    val servicos: List<ServicoDoRecibo>,
)
