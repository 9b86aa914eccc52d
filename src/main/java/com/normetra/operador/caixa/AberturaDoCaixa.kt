package com.normetra.operador.caixa

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Dados de uma abertura de caixa.
 */
data class AberturaDoCaixa @OptIn(ExperimentalUuidApi::class) constructor(
    val unidadeId: String,
    val aparelhoId: Uuid,
    /** Id do operador que abre o caixa. */
    val operadorId: String,
    /** Fundo de troco da abertura. */
    val fundoDeTroco: Long,
    /** Abertura de treinamento. */
    val treinamento: Boolean = false,
)
