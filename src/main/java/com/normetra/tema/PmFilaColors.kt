package com.normetra.tema

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * As quatro cores dos estados do pedido na fila.
 */
@Immutable
data class PmFilaColors(
    val naFila: Color,
    val aceito: Color,
    val pronto: Color,
    val entregue: Color,
)
