package com.normetra.operador.leitura

/** Uma linha de texto reconhecida num quadro da câmera. */
data class LinhaReconhecida(
    val texto: String,
    val elementos: List<String>,
    val confianca: Float,
    val caixa: CaixaNoQuadro? = null,
)
