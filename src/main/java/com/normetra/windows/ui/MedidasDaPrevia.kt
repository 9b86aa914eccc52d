/*
 * Fixed preview sizes: a 640 dp column width cap, two font sizes (20 sp and 15 sp) and an integer
 * factor of 2.
 */
package com.normetra.windows.ui

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.normetra.windows.MedidasForaDaCobertura

@MedidasForaDaCobertura
internal object MedidasDaPrevia {
    /** Largura máxima da prévia. */
    val larguraDaColuna = 640.dp

    /** Tipografia da prévia. */
    val fonteA = 20.sp
    val fonteB = 15.sp

    const val FATOR_DOBRADO = 2
}
