package com.normetra.windows.ui

import androidx.compose.ui.unit.sp
import com.normetra.windows.MedidasForaDaCobertura

/**
 * "tnum" is the OpenType tabular-figures feature tag, and 0 is not among the rows.
 */
@MedidasForaDaCobertura
internal object MedidasDoValor {
    /** Texto da tecla do teclado numérico. */
    val textoDaTecla = 22.sp

    /** Números tabulares: cada dígito na mesma largura. */
    const val TABULAR = "tnum"

    /** As teclas, linha a linha, na ordem do teclado. */
    val linhas = listOf("123", "456", "789")
}
