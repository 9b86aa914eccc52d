package com.normetra.dominio

import kotlin.math.abs

/**
 * Valores em centavos: formata e escreve por extenso.
 */
object ValorEmReais {
    /** O maior valor, em centavos, que o extenso cobre. */
    const val MAXIMO_POR_EXTENSO = 99_999_999_999L

    /** 3599 centavos viram `R$ 35,99`, e `-150` vira `-R$ 1,50`. */
    fun formatar(centavos: Long): String {
        val sinal = if (centavos < 0) "-" else ""
        val magnitude = abs(centavos)
        // Grouping by reversing: 1234567 becomes "7654321", then "765.432.1", and reads back as
        // "1.234.567".
        val inteiro = (magnitude / CENTAVOS_POR_REAL).toString()
            .reversed()
            .chunked(DIGITOS_POR_MILHAR)
            .joinToString(".")
            .reversed()
        // 5 centavos gives "05", so the result is "R$ 0,05".
        val fracao = (magnitude % CENTAVOS_POR_REAL).toString()
            .padStart(CASAS_DOS_CENTAVOS, '0')
        return "${sinal}R$ $inteiro,$fracao"
    }

    /**
     * O mesmo valor por escrito, em reais e centavos.
     */
    fun porExtenso(centavos: Long): String {
        // The top value is 999.999.999,99 reais, so millions never pass 999 and three classes are
        // enough.
        require(centavos in 0..MAXIMO_POR_EXTENSO) { "valor fora do extenso: $centavos" }
        if (centavos == 0L) return "zero reais"

        val reais = centavos / CENTAVOS_POR_REAL
        val resto = (centavos % CENTAVOS_POR_REAL).toInt()
        // Slot 0 holds the reais and slot 1 the centavos, and an empty part is dropped. For
        // example, 105 gives "um real e cinco centavos".
        val partes = arrayOfNulls<String>(2)
        if (reais > 0) partes[0] = "${inteiro(reais)} ${nomeDosReais(reais)}"
        if (resto > 0) partes[1] = "${grupo(resto)} ${if (resto == 1) "centavo" else "centavos"}"

        return partes.filterNotNull().joinToString(" e ")
    }

    /**
     * "Real" só no um, "de reais" depois do milhão redondo.
     */
    private fun nomeDosReais(reais: Long): String = when {
        reais == 1L -> "real"
        // Gives "dois milhões de reais" for 2_000_000, but plain "reais" for 2_000_001.
        reais % UM_MILHAO == 0L -> "de reais"
        else -> "reais"
    }

    /** Os reais por extenso, juntando milhões, milhares e unidades. */
    private fun inteiro(numero: Long): String {
        val milhoes = (numero / UM_MILHAO).toInt()
        val milhares = ((numero / MIL) % MIL).toInt()
        val unidades = (numero % MIL).toInt()
        val classes = listOf(
            Classe(
                grupo = milhoes,
                texto = "${grupo(milhoes)} ${if (milhoes == 1) "milhão" else "milhões"}",
            ),
            Classe(milhares, if (milhares == 1) "mil" else "${grupo(milhares)} mil"),
            Classe(unidades, grupo(unidades)),
        ).filter { it.grupo > 0 }
        // Only called with reais > 0, so at least one class exists for first(). For example, 1_100
        // gives "mil e cem" and 1_234 gives "mil duzentos e trinta e quatro".
        return classes
            .drop(1)
            .fold(classes.first().texto) { texto, classe ->
                texto + conectivo(classe.grupo) + classe.texto
            }
    }

    /** O "e" só vem quando o grupo seguinte é menor que cem ou é redondo. */
    private fun conectivo(grupo: Int): String =
        if (grupo < CEM || grupo % CEM == 0) " e " else " "

    /** Lê um grupo de 1 a 999: cheio como "novecentos" ou como soma, "oitenta e um". */
    private fun grupo(numero: Int): String {
        // Exactly 100 is "cem", but 101 takes "cento" from CENTENAS and gives "cento e um".
        if (numero == CEM) return "cem"
        val casas = listOf(CENTENAS[numero / CEM], dezena(numero % CEM))
        return casas.filter { it.isNotEmpty() }.joinToString(" e ")
    }

    /** Até 19 sai seco, e a partir de 20 junta a dezena e a unidade com "e". */
    private fun dezena(numero: Int): String = when {
        // Zero maps to "", which grupo filters out, so 300 reads just "trezentos".
        numero < VINTE -> UNIDADES[numero]
        numero % DEZ == 0 -> DEZENAS[numero / DEZ]
        else -> "${DEZENAS[numero / DEZ]} e ${UNIDADES[numero % DEZ]}"
    }

    /** Um grupo do milhar e o texto que ele vira, com o "mil" ou o "milhão" colado. */
    private data class Classe(val grupo: Int, val texto: String)
}

private const val CENTAVOS_POR_REAL = 100L
private const val DIGITOS_POR_MILHAR = 3
private const val CASAS_DOS_CENTAVOS = 2

private const val MIL = 1_000L
private const val UM_MILHAO = 1_000_000L
private const val CEM = 100
private const val DEZ = 10
private const val VINTE = 20

/** De zero a dezenove, porque do vinte em diante o número já entra misturado. */
private val UNIDADES = listOf(
    "", "um", "dois", "três", "quatro", "cinco", "seis", "sete", "oito", "nove",
    "dez", "onze", "doze", "treze", "quatorze", "quinze", "dezesseis",
    "dezessete", "dezoito", "dezenove",
)

/**
 * The first two entries stay empty because numbers under 20 come from UNIDADES.
 */
private val DEZENAS = listOf(
    "", "", "vinte", "trinta", "quarenta", "cinquenta",
    "sessenta", "setenta", "oitenta", "noventa",
)

private val CENTENAS = listOf(
    "", "cento", "duzentos", "trezentos", "quatrocentos", "quinhentos",
    "seiscentos", "setecentos", "oitocentos", "novecentos",
)
