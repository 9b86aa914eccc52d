package com.normetra.operador.impressao

import com.normetra.ticket.AlinhamentoDaColuna
import com.normetra.ticket.BlocoDoTicket
import com.normetra.ticket.ColunaDaTabela

/** A forma de uma tabela no papel: em colunas, na letra normal ou na miúda, ou em texto. */
sealed interface FormaDaTabela {

    data class Celula(
        /** O espaço antes do texto. */
        val antes: String,
        val texto: String,
        val depois: String,
    ) {
        val inteira: String get() = antes + texto + depois
    }

    /** A tabela em colunas: [larguras] de cada coluna, dentro das [largura] colunas do papel. */
    data class EmColunas(
        val miuda: Boolean,
        val largura: Int,
        val larguras: List<Int>,
    ) : FormaDaTabela {

        /** A célula da coluna [indice] com [texto], alinhado conforme [alinhar]. */
        fun celula(indice: Int, texto: String, alinhar: AlinhamentoDaColuna): Celula {
            // A última leva o que sobra até a ponta do papel.
            val ultima = indice == larguras.lastIndex
            val ocupada = if (ultima) {
                // Example: with paper 32 and widths 5, 8, 6, the last column takes 32 - (6 + 9) =
                // 17.
                largura - larguras.dropLast(1).sumOf { it + 1 }
            } else {
                larguras[indice]
            }
            // For cells of the table these widths came from, sobra is never negative, because each
            // width is its column's longest text.
            val sobra = ocupada - texto.length
            // Só a última não leva o espaço entre colunas.
            val vao = if (ultima) "" else " ".repeat(1)
            return when (alinhar) {
                AlinhamentoDaColuna.ESQUERDA -> Celula("", texto, " ".repeat(sobra) + vao)
                AlinhamentoDaColuna.DIREITA -> Celula(" ".repeat(sobra), texto, vao)
            }
        }
    }

    /** A tabela não cabe nem na letra miúda: fica em texto. */
    data object EmTexto : FormaDaTabela

    companion object {
        fun de(tabela: BlocoDoTicket.Tabela, papel: LarguraDoPapel): FormaDaTabela {
            val larguras = tabela.colunas.mapIndexed { indice, coluna: ColunaDaTabela ->
                tabela.linhas.fold(coluna.titulo.length) { maior, linha -> maxOf(maior, linha[indice].length) }
            }
            // One space between columns: widths 5, 8, 6 need 5 + 8 + 6 + 2 = 21.
            val necessaria = larguras.sum() + (larguras.size - 1) * 1

            // The normal letter is tried first, and the small one only when the normal one doesn't
            // fit.
            return when {
                necessaria <= papel.colunas -> EmColunas(miuda = false, larguras = larguras, largura = papel.colunas)
                necessaria <= papel.colunasMiudas -> EmColunas(miuda = true, larguras = larguras, largura = papel.colunasMiudas)
                else -> EmTexto
            }
        }
    }
}
