package com.normetra.sync

/**
 * A situação da ligação com a sede no momento: [conectado] é o estado da conexão no geral, e
 * [enviando]/[recebendo] dizem se há envio ou recebimento agora.
 */
data class SituacaoDoSync(
    val conectado: Boolean,
    val enviando: Boolean,
    val recebendo: Boolean,
)
