package com.normetra.operador.inicio

/** Andamento otimista dos toques em Aceitar e Liberar. */
internal data class Andamento(
    val aceitando: Boolean = false,
    val mensagem: String? = null,
)
