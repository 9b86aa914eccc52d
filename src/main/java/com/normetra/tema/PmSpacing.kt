package com.normetra.tema

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Espaçamento base — escala 4dp.
 */
object PmSpacing {
    val s0: Dp  = 0.dp
    /**
     * Each name gives its multiple of 4, so s6 is 6 × 4 = 24 dp. Unused multiples such as s7 are
     * not defined.
     */
    val s1: Dp  = 4.dp      // 4 — micro
    val s2: Dp  = 8.dp      // 8 — pequeno
    val s3: Dp  = 12.dp     // 12 — compacto
    val s4: Dp  = 16.dp     // 16 — padrão
    val s5: Dp  = 20.dp
    val s6: Dp  = 24.dp     // 24 — confortável
    val s8: Dp  = 32.dp     // 32 — generoso
    val s10: Dp = 40.dp
    val s12: Dp = 48.dp     // touch mínimo
    val s16: Dp = 64.dp
    val s20: Dp = 80.dp
    val s24: Dp = 96.dp

    /** Touch mínimo acessível. */
    val touchMin: Dp     = 48.dp
    /** Touch primário de ação. */
    val touchPrimary: Dp = 56.dp
    /** Touch gigante. */
    val touchGiant: Dp   = 72.dp
}
