package com.normetra.calculo

/**
 * Uma linha do detalhamento: o "quê" (linha), a "quantidade" cobrada
 * nela e o "quanto" (valor).
 *
 * [tipo] classifica a linha.
 */
data class Linha(
    val linha: String,
    val janela: Int = 0,
    val quantidade: Int = 0,
    val tipo: String = "",
    val valor: Long,
)
