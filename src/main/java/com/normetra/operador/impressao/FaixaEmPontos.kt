package com.normetra.operador.impressao

import com.normetra.ticket.LinhaDaFaixa

/**
 * Desenha uma faixa em pontos: o QR à esquerda e as linhas de texto,
 * centralizadas, na coluna à direita.
 */
class FaixaEmPontos(private val fonte: FonteDePontos, private val pontos: Int) {
	/**
	 * With pontos = 576 and a 25-module QR: 576 - (8 + 100 + 6) = 462 dots, above the 280 minimum.
	 */
	fun cabe(modulosDoQr: Int): Boolean = coluna(modulosDoQr) >= LARGURA_MINIMA_DA_COLUNA

	/** `true`-> ponto preto. */
	fun desenhar(matriz: List<List<Boolean>>, linhas: List<LinhaDaFaixa>): List<BooleanArray> {
		val larguraDoQr = matriz.size * ESCALA

		val inicioDaColuna = larguraDoQr + 2 * MARGEM + GAP
		val coluna = coluna(matriz.size)
		val quebradas = linhas.flatMap { linha ->
			val estilo = fonte.estilo(linha.estilo)
			quebrarEmPontos(linha.texto, coluna, estilo::largura).map { it to estilo }
		}
		// Spacing goes only between wrapped lines, so n lines get n - 1 gaps. With no lines the
		// sum is -ESPACO_ENTRE_LINHAS, and the QR sets the height.
		val alturaDoTexto = quebradas.sumOf { (_, estilo) -> estilo.altura } + ESPACO_ENTRE_LINHAS * (quebradas.size - 1)
		// The height follows whichever is taller, the QR or the text plus top and bottom margins.
		// The shorter one is centred vertically.
		val altura = maxOf(larguraDoQr, alturaDoTexto + 2 * MARGEM)
		val faixa = List(altura) { BooleanArray(pontos) }

		desenharOQr(faixa, matriz, topo = (altura - larguraDoQr) / 2)

		var topo = (altura - alturaDoTexto) / 2
		for ((texto, estilo) in quebradas) {
			var x = inicioDaColuna + (coluna - estilo.largura(texto)) / 2
			for (glifo in caracteresDoTexto(texto).map(estilo::glifo)) {
				for ((px, py) in glifo.pontosPretos()) faixa[topo + py][x + px] = true
				x += glifo.avanco
			}
			topo += estilo.altura + ESPACO_ENTRE_LINHAS
		}
		return faixa
	}

	// Cada módulo escuro do QR vira um quadrado de ESCALA x ESCALA pontos.
	private fun desenharOQr(faixa: List<BooleanArray>, matriz: List<List<Boolean>>, topo: Int) {
		for ((y, linha) in matriz.withIndex()) for ((x, escuro) in linha.withIndex()) {
			if (escuro) for (dy in 0 until ESCALA) {
				faixa[topo + y * ESCALA + dy].fill(true, x * ESCALA, (x + 1) * ESCALA)
			}
		}
	}

	private fun coluna(modulosDoQr: Int) = pontos - (2 * MARGEM + modulosDoQr * ESCALA + GAP)

	private companion object {
		const val MARGEM = 4
		const val GAP = 6
		const val ESCALA = 4
		const val LARGURA_MINIMA_DA_COLUNA = 280
		const val ESPACO_ENTRE_LINHAS = 4
	}
}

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
