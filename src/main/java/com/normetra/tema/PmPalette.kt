package com.normetra.tema

import androidx.compose.ui.graphics.Color

/**
 * Paleta de cores da NormeTra.
 *
 * 10 rampas com steps de 50 a 950 (a escala neutra também tem o step 0).
 *
 * Estas constantes sao tokens crus.
 */
object PmPalette {
    // ========================================================================
    // Azul Marinho Profundo (Deep Navy)
    // ========================================================================
    val Azul50 = Color(0xFFF3F7FF)
    /**
     * Each ramp runs from its lightest shade at step 50 to its darkest at step 950. Each value is
     * a 0xAARRGGBB Long, and the leading FF makes every token fully opaque.
     */
    val Azul100 = Color(0xFFE6EDFE)
    val Azul200 = Color(0xFFCCDAFF)
    val Azul300 = Color(0xFFA7BFFE)
    val Azul400 = Color(0xFF799CFF)
    /**
     * Worked example: 0xFF5177FE splits into alpha 0xFF = 255, red 0x51 = 81, green 0x77 = 119,
     * blue 0xFE = 254.
     */
    val Azul500 = Color(0xFF5177FE)
    val Azul600 = Color(0xFF3452EA)
    val Azul700 = Color(0xFF253CC4)
    val Azul800 = Color(0xFF192999)
    val Azul900 = Color(0xFF0E196D)
    val Azul950 = Color(0xFF050B44)

    // ========================================================================
    // Vermelho Coral (Warm Coral)
    // ========================================================================
    val Coral50 = Color(0xFFFEF4F2)
    val Coral100 = Color(0xFFFFE7E0)
    val Coral200 = Color(0xFFFECEC1)
    val Coral300 = Color(0xFFFFA791)
    val Coral400 = Color(0xFFF77555)
    val Coral500 = Color(0xFFDF4C26)
    val Coral600 = Color(0xFFBA2E01)
    val Coral700 = Color(0xFF942402)
    val Coral800 = Color(0xFF701800)
    val Coral900 = Color(0xFF4E0E00)
    val Coral950 = Color(0xFF2E0500)

    // ========================================================================
    // Magenta Vibrante (Vibrant Magenta)
    // ========================================================================
    val Magenta50 = Color(0xFFFFF3F8)
    val Magenta100 = Color(0xFFFFE5F0)
    val Magenta200 = Color(0xFFFFC9E1)
    val Magenta300 = Color(0xFFFF9ECC)
    val Magenta400 = Color(0xFFEF6DB1)
    val Magenta500 = Color(0xFFD64295)
    val Magenta600 = Color(0xFFB51C79)
    val Magenta700 = Color(0xFF940360)
    val Magenta800 = Color(0xFF700048)
    val Magenta900 = Color(0xFF4E0131)
    val Magenta950 = Color(0xFF2E001B)

    // ========================================================================
    // Verde Esmeralda (Emerald Green)
    // ========================================================================
    val Verde50 = Color(0xFFEEFAF2)
    val Verde100 = Color(0xFFDAF5E2)
    val Verde200 = Color(0xFFB6E9C6)
    val Verde300 = Color(0xFF83D7A1)
    val Verde400 = Color(0xFF3FBC77)
    val Verde500 = Color(0xFF009E5A)
    val Verde600 = Color(0xFF027E47)
    val Verde700 = Color(0xFF016337)
    val Verde800 = Color(0xFF014A27)
    val Verde900 = Color(0xFF023219)
    val Verde950 = Color(0xFF001C0C)

    // ========================================================================
    // Amarelo Âmbar (Amber Yellow)
    // ========================================================================
    val Ambar50 = Color(0xFFFCF6EA)
    val Ambar100 = Color(0xFFF8ECD1)
    val Ambar200 = Color(0xFFF1D8A5)
    val Ambar300 = Color(0xFFE2BB67)
    val Ambar400 = Color(0xFFCA990B)
    val Ambar500 = Color(0xFFA77D00)
    val Ambar600 = Color(0xFF856302)
    val Ambar700 = Color(0xFF694E04)
    val Ambar800 = Color(0xFF4E3902)
    val Ambar900 = Color(0xFF362600)
    val Ambar950 = Color(0xFF1E1400)

    // ========================================================================
    // Vermelho Intenso (Deep Red)
    // ========================================================================
    val Vermelho50 = Color(0xFFFFF4F3)
    val Vermelho100 = Color(0xFFFEE7E4)
    val Vermelho200 = Color(0xFFFECDC8)
    val Vermelho300 = Color(0xFFFEA69E)
    val Vermelho400 = Color(0xFFFC6D67)
    val Vermelho500 = Color(0xFFE44142)
    val Vermelho600 = Color(0xFFC21725)
    val Vermelho700 = Color(0xFF9E0117)
    val Vermelho800 = Color(0xFF78000E)
    val Vermelho900 = Color(0xFF530108)
    val Vermelho950 = Color(0xFF320003)

    // ========================================================================
    // Ciano Cintilante (Celeste Cyan)
    // ========================================================================
    val Celeste50 = Color(0xFFEEF9FF)
    /**
     * The constants under this cyan header use the Celeste prefix. The Ciano prefix belongs to the
     * Aqua block below, so choose a token by its prefix, not by the header text.
     */
    val Celeste100 = Color(0xFFD9F1FE)
    val Celeste200 = Color(0xFFB4E3FB)
    val Celeste300 = Color(0xFF7FCCF1)
    val Celeste400 = Color(0xFF3AAFDF)
    val Celeste500 = Color(0xFF0391BF)
    val Celeste600 = Color(0xFF067398)
    val Celeste700 = Color(0xFF035B79)
    val Celeste800 = Color(0xFF01435B)
    val Celeste900 = Color(0xFF012D3F)
    val Celeste950 = Color(0xFF011924)

    // ========================================================================
    // Laranja Vivo (Vivid Orange)
    // ========================================================================
    val Laranja50 = Color(0xFFFEF5EF)
    val Laranja100 = Color(0xFFFEE8D9)
    val Laranja200 = Color(0xFFFFD0B1)
    val Laranja300 = Color(0xFFF9AD79)
    val Laranja400 = Color(0xFFE78537)
    val Laranja500 = Color(0xFFC86701)
    val Laranja600 = Color(0xFF9F5102)
    val Laranja700 = Color(0xFF7E3F01)
    val Laranja800 = Color(0xFF5F2E01)
    val Laranja900 = Color(0xFF421E00)
    val Laranja950 = Color(0xFF260F00)

    // ========================================================================
    // Aqua (Turquesa Elétrica)
    // ========================================================================
    val Ciano50 = Color(0xFFEDFAFB)
    /**
     * The constants in this Aqua block are named Ciano, although the header above Celeste also
     * says cyan.
     */
    val Ciano100 = Color(0xFFD8F3F6)
    val Ciano200 = Color(0xFFB1E6EC)
    val Ciano300 = Color(0xFF79D1DB)
    val Ciano400 = Color(0xFF25B6C3)
    val Ciano500 = Color(0xFF0796A2)
    val Ciano600 = Color(0xFF047781)
    val Ciano700 = Color(0xFF055E66)
    val Ciano800 = Color(0xFF00464C)
    val Ciano900 = Color(0xFF022F34)
    val Ciano950 = Color(0xFF011A1D)

    // ========================================================================
    // Escala de Cinza Neutra (Neutral Gray Scale)
    // ========================================================================
    val neutro0 = Color(0xFFFFFFFF)
    /**
     * neutro0 above is pure white (all channels 0xFF) and is the only step 0 in the palette. No
     * other ramp has a white token.
     */
    val neutro50 = Color(0xFFF6F7F8)
    val neutro100 = Color(0xFFEBEDF0)
    val neutro200 = Color(0xFFD8DBE1)
    val neutro300 = Color(0xFFBDC1CB)
    val neutro400 = Color(0xFF9CA1AE)
    val neutro500 = Color(0xFF7F8592)
    val neutro600 = Color(0xFF636976)
    val neutro700 = Color(0xFF4E525E)
    val neutro800 = Color(0xFF393D46)
    /**
     * Blue is the largest channel at every neutral step after 0, and the gap widens at the dark
     * end. For example, neutro900 is red 0x1D = 29, green 0x20 = 32, blue 0x36 = 54, so these
     * darks are not pure grays.
     */
    val neutro900 = Color(0xFF1D2036)
    val neutro950 = Color(0xFF15172A)
}
