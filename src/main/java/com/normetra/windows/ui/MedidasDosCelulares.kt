/*
 * A single constant object holding the QR code's width, fixed at 240 dp.
 */
package com.normetra.windows.ui

import androidx.compose.ui.unit.dp
import com.normetra.windows.MedidasForaDaCobertura

@MedidasForaDaCobertura
internal object MedidasDosCelulares {
    /** Largura do QR code. */
    val larguraDoQr = 240.dp
}
