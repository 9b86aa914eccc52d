package com.normetra.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** As medidas do indicador de conexão: a altura do chip, o ponto e a faixa do banner. */
internal object MedidasDaConexao {
    /**
     * These are fixed dp sizes, so they don't grow with the font scale.
     */
    val alturaDoChip: Dp = 28.dp
    val ponto: Dp = 6.dp
    val faixaDoBanner: Dp = 4.dp
}
