package com.normetra.operador.leitura

/**
 * Três áreas de um quadro, já reduzidas à cor média: uma de cada lateral e uma da
 * faixa da placa.
 */
data class AmostraDaLataria(
    val esquerda: CorMedia,
    val direita: CorMedia,
    val placa: CorMedia,
)
