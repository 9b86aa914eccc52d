package com.normetra.ticket

/**
 * Um serviço desta nota.
 *
 * @property nome descrição curta do serviço.
 */
data class ServicoDoRecibo(
    val nome: String,
    val milesimos: Long,
    val valor: Long,
)
