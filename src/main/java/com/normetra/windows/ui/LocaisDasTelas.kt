package com.normetra.windows.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.normetra.operador.marca.MarcaNaTela
import com.normetra.windows.MedidasForaDaCobertura

@MedidasForaDaCobertura
object LocaisDasTelas {
    /**
     * With no provider above it, a screen reads MarcaNaTela.NORMETRA; changing the value recomposes
     * only readers.
     */
    val marca: ProvidableCompositionLocal<MarcaNaTela> = compositionLocalOf { MarcaNaTela.NORMETRA }
}
