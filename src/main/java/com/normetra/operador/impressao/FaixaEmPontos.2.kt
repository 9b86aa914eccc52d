package com.normetra.operador.impressao

const val COLUNA_MINIMA_DA_FAIXA = 280

private const val MODULO_DA_FAIXA = 4

private const val VAO_DO_QR = 14

private const val FOLGA_DO_TEXTO = 8

private const val METADE = 2

private const val ESPACO_ENTRE_AS_LINHAS = 4

/**
 * Quebra [texto] em linhas que, medidas por [medir], cabem em [largura].
 * Palavras mais largas que [largura] são cortadas no caractere.
 */
fun quebrarEmPontos(texto: String, largura: Int, medir: (String) -> Int): List<String> {
    val linhas = mutableListOf<String>()
    var atual = ""
    // Palavras mais largas que o papel já chegam cortadas no caractere.
    val pedacos = texto.split(' ').filter { it.isNotEmpty() }.flatMap { cortarNoCaractere(it, largura, medir) }

    for (pedaco in pedacos) {
        val candidata = if (atual.isEmpty()) pedaco else "$atual $pedaco"
        // O primeiro da linha entra sempre; os outros, só se couberem.
        atual = when {
            atual.isEmpty() -> pedaco
            medir(candidata) <= largura -> candidata
            else -> {
                linhas += atual
                pedaco
            }
        }
    }
    // Always returns at least one line: empty or all-space text gives a single empty string.
    return linhas + atual
}

private fun cortarNoCaractere(palavra: String, largura: Int, medir: (String) -> Int): List<String> {
    val pedacos = mutableListOf<String>()
    var atual = ""
    for (caractere in caracteresDoTexto(palavra)) {
        val candidato = atual + caractere
        atual = when {
            // The first character always enters a piece, even if it alone is wider than largura,
            // so no piece is ever empty.
            atual.isNotEmpty() && medir(candidato) > largura -> {
                pedacos += atual
                caractere
            }
            else -> candidato
        }
    }
    return pedacos + atual
}
