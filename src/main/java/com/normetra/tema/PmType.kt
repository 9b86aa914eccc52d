/*
 * Provides the app's named text styles for Compose, each pairing a weight, size, letter spacing,
 * font family and line height. Every property is a getter that builds a fresh TextStyle on each
 * read, and the @Composable marker means it can only be read from composable code. Every style
 * except codigo uses pmSans.
 */
package com.normetra.tema

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

object PmType {
    val display: TextStyle
        /**
         * Letter spacing in em scales with font size, so -0.03em at 40sp tightens each character
         * gap by 1.2sp.
         */
        @Composable get() = TextStyle(fontWeight = FontWeight.W300, fontSize = 40.sp, letterSpacing = (-0.03).em, fontFamily = pmSans, lineHeight = 46.sp)
    val titulo1: TextStyle
        @Composable get() = TextStyle(fontWeight = FontWeight.W400, fontSize = 28.sp, letterSpacing = (-0.02).em, fontFamily = pmSans, lineHeight = 34.sp)
    val titulo2: TextStyle
        @Composable get() = TextStyle(fontWeight = FontWeight.W500, fontSize = 22.sp, letterSpacing = (-0.015).em, fontFamily = pmSans, lineHeight = 28.sp)
    val titulo3: TextStyle
        @Composable get() = TextStyle(fontWeight = FontWeight.W500, fontSize = 17.sp, letterSpacing = (-0.01).em, fontFamily = pmSans, lineHeight = 22.sp)
    val corpo: TextStyle
        @Composable get() = TextStyle(fontWeight = FontWeight.W400, fontSize = 15.sp, letterSpacing = (-0.005).em, fontFamily = pmSans, lineHeight = 22.sp)
    val corpoSm: TextStyle
        /**
         * Size is fractional: 13.5sp, sitting between corpo at 15sp and legenda at 12sp.
         */
        @Composable get() = TextStyle(fontWeight = FontWeight.W400, fontSize = 13.5.sp, letterSpacing = 0.em, fontFamily = pmSans, lineHeight = 19.sp)
    val legenda: TextStyle
        @Composable get() = TextStyle(fontWeight = FontWeight.W400, fontSize = 12.sp, letterSpacing = 0.em, fontFamily = pmSans, lineHeight = 16.sp)
    val rotulo: TextStyle
        @Composable get() = TextStyle(fontWeight = FontWeight.W500, fontSize = 12.sp, letterSpacing = 0.01.em, fontFamily = pmSans, lineHeight = 16.sp)
    val valorGrande: TextStyle
        @Composable get() = TextStyle(fontWeight = FontWeight.W300, fontSize = 44.sp, letterSpacing = (-0.035).em, fontFamily = pmSans, lineHeight = 48.sp)
    val valor: TextStyle
        @Composable get() = TextStyle(fontWeight = FontWeight.W400, fontSize = 24.sp, letterSpacing = (-0.02).em, fontFamily = pmSans, lineHeight = 28.sp)
    val placa: TextStyle
        /**
         * Heaviest weight in the set, with positive tracking of 0.08em, which widens each gap by
         * 1.92sp at 24sp.
         */
        @Composable get() = TextStyle(fontWeight = FontWeight.W700, fontSize = 24.sp, letterSpacing = 0.08.em, fontFamily = pmSans, lineHeight = 28.sp)
    val codigo: TextStyle
        /**
         * The only style using pmMono; 0.12em at 20sp widens each character gap by 2.4sp.
         */
        @Composable get() = TextStyle(fontWeight = FontWeight.W500, fontSize = 20.sp, letterSpacing = 0.12.em, fontFamily = pmMono, lineHeight = 24.sp)
}
