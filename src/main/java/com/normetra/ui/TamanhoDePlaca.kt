package com.normetra.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Os tamanhos da [Placa] desenhada na tela, na proporção da placa Mercosul (400 × 130 mm):
 * a faixa azul mais o número somam cerca de um terço da largura.
 */
enum class TamanhoDePlaca(
    val largura: Dp,
    val raio: Dp,
    val borda: Dp,
    val alturaDaFaixa: Dp,
    val textoDaFaixa: TextUnit,
    val alturaDoNumero: Dp,
    val textoDoNumero: TextUnit,
    val menorTextoDoNumero: TextUnit,
) {
    MEDIA(160.dp, 6.dp, 2.dp, 14.dp, 8.sp, 38.dp, 28.sp, 14.sp),
    GRANDE(240.dp, 8.dp, 3.dp, 20.dp, 11.sp, 58.dp, 42.sp, 20.sp),
}
