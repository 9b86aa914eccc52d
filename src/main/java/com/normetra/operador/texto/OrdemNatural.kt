package com.normetra.operador.texto

import kotlin.text.Regex

/**
 * Splits text into alternating digit and non-digit runs: "Vaga 10" gives "Vaga " and "10".
 */
private val PEDACOS = Regex("\\d+|\\D+")

/**
 * Ordem natural de texto: "Vaga 2" vem antes de "Vaga 10", como o humano lê —
 * e não na ordem alfabética técnica ("Vaga 1", "Vaga 10", "Vaga 2").
 */
object OrdemNatural : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val pedacosDeA = PEDACOS.findAll(a).map { it.value }.toList()
        val pedacosDeB = PEDACOS.findAll(b).map { it.value }.toList()

        val diferenca = pedacosDeA.zip(pedacosDeB)
            .map { (x, y) -> comparar(x, y) }
            .firstOrNull { it != 0 }
        if (diferenca != null) return diferenca

        // Um é prefixo do outro ("Vaga 2" contra "Vaga 2A"): o mais curto vem antes.
        val tamanho = pedacosDeA.size.compareTo(pedacosDeB.size)
        if (tamanho != 0) return tamanho

        // Os dois leem igual ("2" e "02"): que a ordem seja sempre a mesma.
        return a.compareTo(b)
    }

    private fun comparar(x: String, y: String): Int =
        if (x.first().isDigit() && y.first().isDigit()) {
            // Leading zeros are dropped, so "007" ties with "7". An all-zero run becomes empty and
            // sorts below "1".
            compararNumeros(x.trimStart('0'), y.trimStart('0'))
        } else {
            x.compareTo(y, ignoreCase = true)
        }

    // Sem conversão para número: não há aqui o limite do Int (2 bilhões).
    private fun compararNumeros(x: String, y: String): Int =
        compareValuesBy(x, y, String::length, { it })
}
