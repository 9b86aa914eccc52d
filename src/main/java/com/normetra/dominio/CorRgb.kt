package com.normetra.dominio

import kotlin.math.pow

/** Cor sem enfeite: três canais de 0 a 255. */
data class CorRgb(
    val vermelho: Int,
    val verde: Int,
    val azul: Int,
) {
    /** A cor no formato `#rrggbb`. */
    val hex: String
        get() = "#" + listOf(vermelho, verde, azul).joinToString("") { it.toString(BASE_HEXADECIMAL).padStart(DIGITOS_DO_CANAL, '0') }

    /** A cor como inteiro ARGB, opaca. */
    val argb: Int
        get() = OPACO shl 24 or (vermelho shl 16) or (verde shl 8) or azul

    /** Razão de contraste do WCAG entre as duas cores. */
    internal fun contraste(outra: CorRgb): Double {
        // Sorting puts the lighter colour on top, so the ratio is never below 1 whatever the
        // argument order.
        val (maior, menor) = listOf(luminancia(), outra.luminancia()).sortedDescending()
        // White against black gives (1 + 0.05) / (0 + 0.05) = 21, the highest ratio possible.
        return (maior + FOLGA_DO_CONTRASTE) / (menor + FOLGA_DO_CONTRASTE)
    }

    /** Se o contraste com [outra] alcança o nível AA do WCAG. */
    internal fun passaNoAA(outra: CorRgb): Boolean = contraste(outra) >= CONTRASTE_AA

    /** Mistura desta cor com [outra]; [proporcao] é quanto desta cor fica, de 0 a [CEM_POR_CENTO]. */
    internal fun misturar(
        outra: CorRgb,
        proporcao: Int,
    ): CorRgb {
        /** mistura de dois canais; 50 antes de dividir arredonda em vez de truncar. */
        fun canal(
            este: Int,
            aquele: Int,
        ): Int = (este * proporcao + aquele * (CEM_POR_CENTO - proporcao) + ARREDONDAMENTO) / CEM_POR_CENTO

        // A proportion of 100 gives this colour back and 0 gives [outra]; channel 0 mixed with
        // white at 85 gives (0 + 255 * 15 + 50) / 100 = 38.
        return CorRgb(
            vermelho = canal(vermelho, outra.vermelho),
            verde = canal(verde, outra.verde),
            azul = canal(azul, outra.azul),
        )
    }

    /** Luminância relativa, do preto ao branco (fórmula do WCAG). */
    private fun luminancia(): Double = PESO_DO_VERMELHO * linear(vermelho) + PESO_DO_VERDE * linear(verde) + PESO_DO_AZUL * linear(azul)

    /** O canal depois de tirada a resposta gama da tela. */
    private fun linear(canal: Int): Double {
        val valor = canal.toDouble() / MAXIMO_DO_CANAL
        // Channel 10 is about 0.039, below the limit, so it takes the straight part of the curve:
        // 0.039 / 12.92 ≈ 0.003.
        return if (valor <= LIMITE_LINEAR) valor / DIVISOR_LINEAR else ((valor + DESLOCAMENTO_GAMA) / DIVISOR_GAMA).pow(EXPOENTE_GAMA)
    }

    companion object {
        /** Lê a cor no formato `#RRGGBB` e nada além disso. */
        fun ler(texto: String?): CorRgb? {
            // Null, a missing '#', a wrong length or a non-hex digit give null instead of
            // throwing; lowercase digits are accepted.
            if (texto == null || !COR_HEXADECIMAL.matches(texto)) return null
            // Offsets 1, 3 and 5 skip the '#': "#FF8000" gives 255, 128, 0.
            val canais = (1..5 step DIGITOS_DO_CANAL).map { texto.substring(it, it + DIGITOS_DO_CANAL).toInt(BASE_HEXADECIMAL) }
            return CorRgb(canais[0], canais[1], canais[2])
        }

        val BRANCO = CorRgb(255, 255, 255)
        val PRETO = CorRgb(0, 0, 0)
        val ESCURO = CorRgb(21, 23, 42)
        val SUPERFICIE_ESCURA = CorRgb(29, 32, 54)
    }
}
