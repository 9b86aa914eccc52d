/*
 * Pairs a draft's shown text with its key and whether it opens.
 */
package com.normetra.windows.ui

data class RascunhoNaTela(
    val texto: String,
    val podeAbrir: Boolean,
    val chave: String,
)
