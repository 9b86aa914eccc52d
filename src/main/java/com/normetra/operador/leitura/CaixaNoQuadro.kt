package com.normetra.operador.leitura

/**
 * Caixa dentro do quadro: canto esquerdo superior, largura e altura.
 */
data class CaixaNoQuadro(
    val esquerda: Float,
    val topo: Float,
    val largura: Float,
    val altura: Float,
)
