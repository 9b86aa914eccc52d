package com.normetra.calculo

// Dinheiro vive em inteiros de centavos; fatores, em ponto fixo de 4 casas.
const val CENTAVOS_POR_REAL = 100L
const val ESCALA_FATOR = 10_000L // ponto fixo de 4 casas para fatores

private val PADRAO_DINHEIRO = Regex("""^-?\d+\.\d{2}$""")
private val PADRAO_FATOR = Regex("""^\d+\.\d{1,4}$""")
private const val CASAS_FATOR = 4

// Dinheiro do contrato: decimal finito com exatamente 2 casas → centavos (inteiro).
internal fun lerDinheiro(texto: String): Long {
    if (!PADRAO_DINHEIRO.matches(texto)) throw ValorInvalido(texto)
    // The regex guarantees exactly two decimals, so dropping the dot yields cents: "12.34" → 1234,
    // "-0.05" → -5.
    return texto.replace(".", "").toLong()
}

// Fator do contrato: decimal finito com 1 a 4 casas → ponto fixo EXATO em ×10.000.
internal fun lerFator(texto: String): Long {
    if (!PADRAO_FATOR.matches(texto)) throw ValorInvalido(texto)
    val (inteiro, decimal) = texto.split(".")
    // Right-padding to four decimals scales by ESCALA_FATOR without floating point: "1.5" → "1" +
    // "5000" → 15000.
    return (inteiro + decimal.padEnd(CASAS_FATOR, '0')).toLong()
}

// Centavos → "A.BB" (com "-" à frente quando negativo).
fun formatarDinheiro(valor: Long): String {
    val sinal = if (valor < 0) "-" else ""
    val absoluto = if (valor < 0) -valor else valor
    val reais = absoluto / CENTAVOS_POR_REAL
    // Single-digit cents need the pad: 1205 → reais 12, centavos "05", giving "12.05".
    val centavos = (absoluto % CENTAVOS_POR_REAL).toString().padStart(2, '0')
    return "$sinal$reais.$centavos"
}

// Divisão com arredondamento meio-para-cima de (numerador ÷ denominador).
internal fun arredondar(numerador: Long, denominador: Long): Long =
    Math.floorDiv(2 * numerador + denominador, 2 * denominador)
