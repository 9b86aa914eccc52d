package com.normetra.operador.leitura

import com.normetra.operador.entrada.CorDoVeiculo
import kotlin.math.max
import kotlin.math.min

/**
 * Cor da lataria estimada por uma classificação determinística simples sobre o RGB médio, sem
 * nenhum modelo de visão.
 *
 * Quando a placa é clara, ela serve de referência de branco: dela saem os ganhos de cada canal,
 * e a claridade da lataria é medida contra ela. Os dois lados da lataria têm de dar a mesma cor.
 */
object CorDaLataria {

    /** Limite dos canais, e régua do matiz em graus. */
    private const val MAXIMO = 255f
    private const val GRAUS = 360f

    /** O matiz em sextos do círculo. */
    private const val GRAUS_POR_SEXTO = 60f
    private const val SEXTOS = 6f

    /** Onde começam os sextos do verde e do azul. */
    private const val DOIS_SEXTOS = 2f
    private const val QUATRO_SEXTOS = 4f

    /** Placa com valor abaixo disto não serve de referência de branco. */
    private const val PLACA_CLARA_MINIMA = .35f

    /** Limites dos ganhos por canal tirados da placa; sem placa clara, ganho neutro. */
    private const val GANHO_MINIMO = .6f
    private const val GANHO_MAXIMO = 1.8f
    private const val SEM_GANHO = 1f

    /** Abaixo desta saturação a cor é tratada como neutra. */
    private const val SATURACAO_SEM_COR = .22f

    /** Abaixo desta claridade é preto, tenha a cor que tiver. */
    private const val ESCURO_MAXIMO = .18f

    /** Degraus de claridade das cores neutras. */
    private const val CINZA_MINIMO = 0.25f
    private const val PRATA_MINIMO = 0.5f
    private const val BRANCO_MINIMO = 0.82f

    /** Setores de matiz, em graus: um começa onde terminou o outro. */
    private const val VERMELHO_ATE = 20f
    private const val LARANJA_ATE = 45f
    private const val AMARELO_ATE = 70f
    private const val VERDE_ATE = 170f
    private const val AZUL_ATE = 300f
    private const val VERMELHO_DESDE = 340f

    /** No setor laranja, abaixo desta claridade é marrom. */
    private const val MARROM_CLARIDADE_MAXIMA = 0.5f

    /** Abaixo destas saturações, laranja e amarelo passam a bege. */
    private const val BEGE_SATURACAO_MAXIMA_NO_LARANJA = 0.45f
    private const val BEGE_SATURACAO_MAXIMA_NO_AMARELO = 0.35f

    fun estimar(amostra: AmostraDaLataria): CorDoVeiculo? {
        // A darker plate gives no gains and no reference, so the body is judged by its own value.
        val placaClara = paraHsv(amostra.placa).v >= PLACA_CLARA_MINIMA

        val ganhos =
            if (placaClara) ganhosDA(amostra.placa) else Ganhos(SEM_GANHO, SEM_GANHO, SEM_GANHO)

        // A claridade da lataria se mede contra a placa equilibrada, quando ela é clara.
        val referencia = if (placaClara) paraHsv(equilibrada(amostra.placa, ganhos)) else null

        val esquerda = classificar(amostra.esquerda, ganhos, referencia)
        val direita = classificar(amostra.direita, ganhos, referencia)

        // Se os dois lados discordam, não se arrisca uma cor.
        return esquerda.takeIf { it == direita }
    }

    /** Ganhos que levam cada canal da placa à média dos três, como se ela fosse neutra. */
    private fun ganhosDA(placa: CorMedia): Ganhos {
        // Example: plate (200, 180, 160) averages 180, giving gains 0.9, 1.0 and 1.125.
        val eColuna = (placa.r + placa.g + placa.b) / 3f
        return Ganhos(ganho(eColuna, placa.r), ganho(eColuna, placa.g), ganho(eColuna, placa.b))
    }

    /** A cor com os ganhos aplicados a cada canal, presa ao intervalo dos canais. */
    private fun equilibrada(
        media: CorMedia,
        ganhos: Ganhos,
    ): CorMedia {
        fun canal(
            valor: Int,
            ganho: Float,
        ) = (valor * ganho).coerceIn(0f, MAXIMO).toInt()
        return CorMedia(
            canal(media.r, ganhos.r),
            canal(media.g, ganhos.g),
            canal(media.b, ganhos.b),
        )
    }

    /** O ganho que leva o canal à média, dentro dos limites. */
    private fun ganho(
        eColuna: Float,
        canal: Int,
    ): Float {
        // max(canal, 1) keeps a zero channel from dividing by zero, and that channel then takes
        // GANHO_MAXIMO. Example: average 180 over channel 50 is 3.6, clamped to 1.8.
        return (eColuna / max(canal, 1)).coerceIn(GANHO_MINIMO, GANHO_MAXIMO)
    }

    private fun paraHsv(media: CorMedia): Hsv {
        val r = media.r / MAXIMO
        val g = media.g / MAXIMO
        val b = media.b / MAXIMO
        val maximo = max(r, max(g, b))
        val delta = maximo - min(r, min(g, b))
        val h = when {
            delta == 0f -> 0f
            // When g is below b the ratio is negative, and mod(SEXTOS) wraps it into 300 to 360
            // degrees.
            maximo == r -> GRAUS_POR_SEXTO * ((g - b) / delta).mod(SEXTOS)
            maximo == g -> GRAUS_POR_SEXTO * ((b - r) / delta + DOIS_SEXTOS)
            else -> GRAUS_POR_SEXTO * ((r - g) / delta + QUATRO_SEXTOS)
        }
        // A black sample has maximo 0, and its saturation is set to 0 instead of dividing by it.
        return Hsv(h.mod(GRAUS), if (maximo == 0f) 0f else delta / maximo, maximo)
    }

    private fun classificar(
        lataria: CorMedia,
        ganhos: Ganhos,
        referencia: Hsv?,
    ): CorDoVeiculo {
        val cor = paraHsv(equilibrada(lataria, ganhos))

        // Com referência, a claridade é a proporção do valor da lataria para o da placa, até 1.
        val claridade = referencia?.let { min(1f, cor.v / it.v) } ?: cor.v
        return when {
            // Darkness is tested before saturation, so a dark saturated body is black.
            claridade < ESCURO_MAXIMO -> CorDoVeiculo.PRETO
            cor.s < SATURACAO_SEM_COR -> semCor(claridade)
            else -> comCor(cor, claridade)
        }
    }

    private fun semCor(claridade: Float) =
        when {
            claridade >= BRANCO_MINIMO -> CorDoVeiculo.BRANCO
            claridade >= PRATA_MINIMO -> CorDoVeiculo.PRATA
            // Neutral readings between ESCURO_MAXIMO and CINZA_MINIMO also end as black.
            claridade >= CINZA_MINIMO -> CorDoVeiculo.CINZA
            else -> CorDoVeiculo.PRETO
        }

    private fun comCor(
        cor: Hsv,
        claridade: Float,
    ) = when {
        // Red wraps around zero degrees. Hues from AZUL_ATE up to VERMELHO_DESDE fall to the last
        // branch and are red as well.
        cor.h < VERMELHO_ATE || cor.h >= VERMELHO_DESDE -> CorDoVeiculo.VERMELHO

        cor.h < LARANJA_ATE -> when {
            // A dark hue here is brown whatever its saturation. Bright saturated ones are reported
            // as yellow.
            claridade < MARROM_CLARIDADE_MAXIMA -> CorDoVeiculo.MARROM
            cor.s <
                BEGE_SATURACAO_MAXIMA_NO_LARANJA -> CorDoVeiculo.BEGE
            else -> CorDoVeiculo.AMARELO
        }

        cor.h <
            AMARELO_ATE -> if (cor.s < BEGE_SATURACAO_MAXIMA_NO_AMARELO) CorDoVeiculo.BEGE else CorDoVeiculo.AMARELO

        cor.h < VERDE_ATE -> CorDoVeiculo.VERDE

        cor.h < AZUL_ATE -> CorDoVeiculo.AZUL

        else -> CorDoVeiculo.VERMELHO
    }
}
