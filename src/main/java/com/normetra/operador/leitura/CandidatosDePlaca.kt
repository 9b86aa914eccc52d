package com.normetra.operador.leitura

import com.normetra.dominio.FormatoDePlaca
import com.normetra.dominio.Veiculo
import kotlin.math.max
import kotlin.math.min

/** Placas lidas num quadro, cada uma com a confiança e o lugar da linha em que foi vista. */
object CandidatosDePlaca {

    /** Mercosul e Brasil aparecem decorados junto das letras, grudados na placa. */
    private val palavrasDaPlaca = listOf("MERCOSUL", "BRASIL")

    /** Na placa de moto, a linha de cima traz só as letras. */
    private const val LETRAS_NA_LINHA_DE_CIMA = 3

    /** Letras que o reconhecedor costuma ler como números, e o número de cada uma. */
    private val letraLidaComoNumero: Map<Char, Char> = mapOf(
        'O' to '0',
        'I' to '1',
        'B' to '8',
        'S' to '5',
        'Z' to '2',
        'G' to '6',
    )

    /** As trocas nos dois sentidos: letra por número e número por letra. */
    private val confusoes: Map<Char, Char> =
        letraLidaComoNumero + letraLidaComoNumero.entries.associate { (letra, número) -> número to letra }

    /** A placa se estiver no texto, já corrigida para o formato que pede menos trocas — ou `null`. */
    fun doTexto(texto: String): PlacaReconhecida? {
        val limpo = semPalavrasDaPlaca(texto)
        // Only exactly seven symbols left after stripping the decorations can be a plate; longer
        // or shorter readings are dropped, not trimmed.
        if (limpo.length != 7) return null

        // On a tie in swaps, minByOrNull keeps the earliest format in FormatoDePlaca.entries
        // order. The result is null when no format accepts its corrected text.
        return FormatoDePlaca.entries
            // A leitura é corrigida para cada formato; fica o que aceita a placa com menos casas trocadas.
            .map { PlacaReconhecida(corrigir(limpo, it), it) }
            .filter { it.formato.aceita(it.placa) }
            .minByOrNull { correcoes(limpo, it.placa) }
    }

    /**
     * Todas as placas presumíveis no quadro, com a leitura de mais confiança — a caixa guardada é a
     * da linha que a levou, ou a das duas linhas unidas na placa de moto.
     */
    fun doQuadro(linhas: List<LinhaReconhecida>): Map<PlacaReconhecida, LeituraDaLinha> {
        val candidatos = mutableMapOf<PlacaReconhecida, LeituraDaLinha>()

        for (linha in linhas) {
            // O texto inteiro da linha, e cada um dos blocos.
            listOf(linha.texto, *linha.elementos.toTypedArray())
                .mapNotNull(::doTexto)
                .forEach { guardar(candidatos, it, LeituraDaLinha(linha.confianca, linha.caixa)) }
        }

        // A de moto vem em duas linhas: sozinha cada metade não é placa.
        for (cima in linhas) for (baixo in linhas) daMoto(cima, baixo)?.let { (placa, leitura) ->
            guardar(candidatos, placa, leitura)
        }

        return candidatos
    }

    /**
     * A placa de moto, com as duas linhas unidas: letras na de cima, números na de baixo, uma logo
     * abaixo da outra. A confiança é a menor das duas.
     */
    private fun daMoto(cima: LinhaReconhecida, baixo: LinhaReconhecida): Pair<PlacaReconhecida, LeituraDaLinha>? {
        val caixaDeCima = cima.caixa ?: return null
        val caixaDeBaixo = baixo.caixa ?: return null
        if (semPalavrasDaPlaca(cima.texto).length != LETRAS_NA_LINHA_DE_CIMA) return null
        if (semPalavrasDaPlaca(baixo.texto).length != 4) return null
        if (!empilhadas(caixaDeCima, caixaDeBaixo)) return null

        val placa = doTexto(cima.texto + baixo.texto) ?: return null
        val leitura = LeituraDaLinha(
            min(cima.confianca, baixo.confianca),
            unidas(caixaDeCima, caixaDeBaixo),
        )
        return placa to leitura
    }

    /** Uma sobre a outra, ainda perto. */
    private fun empilhadas(cima: CaixaNoQuadro, baixo: CaixaNoQuadro): Boolean {
        // Strictly lower, which also rejects pairing a line with itself in the double loop.
        val descida = baixo.topo > cima.topo
        // The gap from the upper box's bottom to the lower box's top must be under the lower box's
        // height, and an overlap gives a negative gap that passes. Example: top 10, height 20,
        // lower top 45, height 20 gives a gap of 15, under 20.
        val acima = baixo.topo - (cima.topo + cima.altura) < baixo.altura
        val alinhadas = baixo.esquerda < cima.esquerda + cima.largura &&
            cima.esquerda < baixo.esquerda + baixo.largura
        return descida && acima && alinhadas
    }

    private fun unidas(cima: CaixaNoQuadro, baixo: CaixaNoQuadro): CaixaNoQuadro {
        val esquerda = min(cima.esquerda, baixo.esquerda)
        val direita = max(cima.esquerda + cima.largura, baixo.esquerda + baixo.largura)
        // The top comes from the upper box, which empilhadas guarantees is higher. Example: (10,
        // 10, 40, 20) and (12, 35, 36, 20) give (10, 10, 40, 45).
        return CaixaNoQuadro(esquerda, cima.topo, direita - esquerda, baixo.topo + baixo.altura - cima.topo)
    }

    private fun semPalavrasDaPlaca(texto: String): String {
        var acumulado = Veiculo.normalizarPlaca(texto)
        // Every occurrence is removed, wherever it falls in the reading.
        for (palavra in palavrasDaPlaca) acumulado = acumulado.replace(palavra, "")
        return acumulado
    }

    /** Um símbolo que faz sentido na posição fica; o que não faz é trocado pela leitura possível. */
    private fun corrigir(texto: String, formato: FormatoDePlaca): String = texto
        .mapIndexed { posicao, lido -> lido.takeIf { it in formato.simbolosDa(posicao) } ?: confusoes[lido] ?: lido }
        .joinToString("")

    /** Em quantas casas estes dois textos discordam. */
    private fun correcoes(lido: String, placa: String): Int =
        lido.indices.count { lido[it] != placa[it] }

    /** Fica com a leitura de mais confiança por placa. */
    private fun guardar(
        candidatos: MutableMap<PlacaReconhecida, LeituraDaLinha>,
        placa: PlacaReconhecida,
        leitura: LeituraDaLinha,
    ) {
        val anterior = candidatos[placa]
        // Strictly greater, so on equal confidence the reading stored first stays. Single-line
        // readings are stored before the two-line ones.
        if (anterior == null || leitura.confianca > anterior.confianca) candidatos[placa] = leitura
    }
}
