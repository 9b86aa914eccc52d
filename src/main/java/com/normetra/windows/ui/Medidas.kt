package com.normetra.windows.ui

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.normetra.tema.PmSpacing
import com.normetra.windows.MedidasForaDaCobertura

@MedidasForaDaCobertura
internal object Medidas {
    /** Tamanho do indicador. */
    val indicador = 20.dp
    val espessuraDoIndicador = 2.dp

    /** Contorno do botão secundário; o ícone do botão leva o espaçamento junto. */
    val bordaDoBotaoSecundario = 1.5.dp
    /**
     * The icon slot grows whenever PmSpacing.s2 grows, because it is 24.dp plus that spacing.
     */
    val iconeDoBotao = 24.dp + PmSpacing.s2

    /** Tipografia dos botões e dos campos. */
    val textoDoBotao = 15.sp
    /**
     * This is 4.sp larger than textoDoBotao (19 vs 15).
     */
    val textoDoBotaoGigante = 19.sp
    val textoDoCampo = 16.sp
}
