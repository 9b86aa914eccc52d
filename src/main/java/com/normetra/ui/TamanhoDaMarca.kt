/*
 * Three fixed heights, chosen by name, from 56 down to 32 dp.
 */
package com.normetra.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

enum class TamanhoDaMarca(
    val altura: Dp,
) {
    ENTRADA(56.dp),
    MENU(44.dp),
    MONOGRAMA(32.dp),
}
