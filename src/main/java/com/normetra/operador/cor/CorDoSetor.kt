package com.normetra.operador.cor

/** Lê a cor do setor (`#RRGGBB`). Null quando a cor é nula ou malformada. */
object CorDoSetor {
    private val HEXADECIMAL = Regex("#([0-9A-Fa-f]{6})")

    fun rgb(cor: String?): Int? {
        // Surrounding spaces are ignored; null, three-digit and alpha forms fail the match.
        val encontrada = HEXADECIMAL.matchEntire((cor ?: "").trim()) ?: return null
        return encontrada.groupValues[1].toInt(16)
    }
}
