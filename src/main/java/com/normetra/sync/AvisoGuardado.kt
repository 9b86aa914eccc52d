package com.normetra.sync

/**
 * Um aviso guardado no banco local até ser visto.
 *
 * [tabela] é a do registro de que o aviso trata, quando há um; [lancada] é a operação como foi
 * lançada, em JSON, quando o aviso vem de uma operação recusada.
 */
data class AvisoGuardado(
    val id: String,
    val texto: String,
    val tabela: String?,
    val dinheiro: Boolean,
    val lancada: String? = null,
)
