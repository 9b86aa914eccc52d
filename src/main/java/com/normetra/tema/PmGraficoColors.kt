package com.normetra.tema

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * As cores do gráfico, uma por forma de pagamento.
 */
@Immutable
data class PmGraficoColors(
    val dinheiro: Color,
    val credito: Color,
    val debito: Color,
    val pix: Color,
    val tag: Color,
    val convenio: Color,
)
