package com.normetra.operador.servico

/**
 * O que o operador está lançando.
 */
internal data class EdicaoDoServico(
    val escolhidoId: String? = null,
    val quantidade: String = "1",
    val gravando: Boolean = false,
    val erro: String? = null,
    val concluido: String? = null,
)
