package com.normetra.operador.leitura

/** Leitura de uma placa numa linha reconhecida, leve para guardar na janela. */
data class LeituraDaLinha(
    /** Confiança da leitura, de 0 a 1. */
    val confianca: Float,
    val caixa: CaixaNoQuadro?,
)
