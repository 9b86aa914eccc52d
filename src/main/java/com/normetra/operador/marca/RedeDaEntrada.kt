package com.normetra.operador.marca

/**
 * A rede para a qual o operador está entrando; o nome pode ainda não ser conhecido.
 */
data class RedeDaEntrada(val slug: String, val nome: String? )
