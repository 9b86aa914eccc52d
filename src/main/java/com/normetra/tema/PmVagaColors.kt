package com.normetra.tema

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Cores semanticas do mapa de vagas.
 */
@Immutable
data class PmVagaColors(
    val livre: Color,
    val ocupada: Color,
    val reservada: Color,
    val mensalistaFixa: Color,
    val bloqueada: Color,
    val conflito: Color,
    val selecionada: Color,
    val marcadorPcd: Color,
    val marcadorEletrico: Color,
    val marcadorMoto: Color
)
