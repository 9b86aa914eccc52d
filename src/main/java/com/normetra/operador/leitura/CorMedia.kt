package com.normetra.operador.leitura

/** Cor média de um trecho da imagem, em RGB. */
data class CorMedia(
    val r: Int,
    val g: Int,
    val b: Int,
)
