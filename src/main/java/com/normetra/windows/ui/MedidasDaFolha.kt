/*
 * A single constant object holding the sheet's width cap, fixed at 640 dp.
 */
package com.normetra.windows.ui

import androidx.compose.ui.unit.dp
import com.normetra.windows.MedidasForaDaCobertura

@MedidasForaDaCobertura
internal object MedidasDaFolha {
    /** Largura máxima da folha. */
    val larguraMaxima = 640.dp
}
