package com.normetra.ticket

/** Um pagamento que entra no recibo. */
data class PagamentoDoRecibo(val meio: String, val valor: Long)
