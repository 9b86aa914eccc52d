package com.normetra.ui

import androidx.compose.ui.graphics.Color

/**
 * Cores do indicador de conexão: cor forte, cor de fundo e cor do texto.
 */
data class CoresDaConexao(
    val forte: Color,
    val fundo: Color,
    val texto: Color,
)
