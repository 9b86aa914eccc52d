package com.normetra.operador.impressao

/**
 * Lê os bytes ESC/POS de uma folha e os transforma em itens da prévia.
 */
internal class LeitorDoEscPos(private val bytes: ByteArray) {

    private val itens = mutableListOf<ItemDaPrevia>()

    /** Os bytes da linha atual, agrupados por estilo, ainda não quebrados em linhas. */
    private val trechos = mutableListOf<Pair<ItemDaPrevia.Trecho, MutableList<Byte>>>()

    private var posicao = 0
    private var linha = ItemDaPrevia.Linha(trechos = emptyList())
    private var estilo = ItemDaPrevia.Trecho("")
    private var alturaDasBarras = 0
    private var moduloDasBarras = 0

    fun ler(): List<ItemDaPrevia> {
        while (posicao < bytes.size) {
            val proximo = proximo()
            when {
                proximo == ESC -> comandoEsc()
                proximo == GS -> comandoGs()
                proximo == LINE_FEED -> quebrarLinha()
                else -> caractere(proximo)
            }
        }
        return itens
    }

    /**
     * Throws IndexOutOfBoundsException when the bytes end partway through a command.
     */
    private fun proximo(): Byte = bytes[posicao++]

    private fun numero(): Int = proximo().toInt() and 0xFF

    private fun ligado(): Boolean = numero() != 0

    private fun proximos(quantos: Int): List<Byte> = List(quantos) { proximo() }

    private fun caractere(b: Byte) {
        // A new block opens only when the style differs from the last block's, so letters in the
        // same style stay together even across style commands.
        if (trechos.lastOrNull()?.first != estilo) trechos.add(estilo to mutableListOf())
        trechos.last().second.add(b)
    }

    private fun quebrarLinha() {
        // Alignment, small font and spacing come from the state at the line feed, not when each
        // letter arrived. A line feed with no letters gives a line with no blocks.
        val blocos = trechos.map { (s, letras) ->
            s.copy(texto = PaginaDeCodigo850.decodificar(letras))
        }
        itens.add(linha.copy(trechos = blocos))
        trechos.clear()
    }

    private fun comandoEsc() {
        val cmd = proximo().toInt().toChar()
        when (cmd) {
            '@' -> {
                linha = ItemDaPrevia.Linha(trechos = emptyList())
                estilo = ItemDaPrevia.Trecho("")
            }
            'a' -> linha = linha.copy(centralizada = ligado())
            'E' -> estilo = estilo.copy(negrito = ligado())
            'M' -> linha = linha.copy(miuda = numero() == 1)
            // ESC t: a página de código, que a prévia ignora. ESC 3: o espaço entre as linhas.
            't' -> numero()
            '3' -> linha = linha.copy(pontosEntreLinhas = numero())
            else -> desconhecido("ESC", cmd)
        }
    }

    private fun comandoGs() {
        val cmd = proximo().toInt().toChar()
        when (cmd) {
            '!' -> tamanho(numero())
            'B' -> estilo = estilo.copy(invertido = ligado())
            'V' -> corte()
            // GS h e GS w: altura e largura do módulo do código de barras.
            'h' -> alturaDasBarras = numero()
            'w' -> moduloDasBarras = numero()
            // GS H: posição do texto do código, que a prévia ignora.
            'H' -> numero()
            'k' -> barras()
            'v' -> imagem()
            else -> desconhecido("GS", cmd)
        }
    }

    /** O GS ! separa largura e altura em grupos de quatro bits. */
    private fun tamanho(fator: Int) {
        // Any nonzero half-byte counts as doubled. For example, 0x10 doubles only the width and
        // 0x11 doubles both.
        estilo = estilo.copy(
            larguraDobrada = fator and 0xF0 != 0,
            alturaDobrada = fator and 0x0F != 0,
        )
    }

    private fun imagem() {
        proximos(2) // dois bytes que a tela não usa
        // Low byte first: bytes 0x30 0x00 give 48 bytes per row, which is 384 dots.
        val porLinha = numero() + (numero() shl 8)
        val alturas = numero() + (numero() shl 8)
        itens.add(
            ItemDaPrevia.Imagem(
                linhas = List(alturas) { proximos(porLinha).flatMap { it.pontos() } },
            ),
        )
    }

    /** Um byte são oito pontos: um para cada bit, da esquerda para a direita. */
    private fun Byte.pontos(): List<Boolean> {
        val valor = toInt() and 0xFF
        // Bit 7 is the leftmost dot, so 0x80 turns on only the first of the eight.
        return List(8) { bit -> valor and (0x80 shr bit) != 0 }
    }

    private fun barras() {
        // Só o GS k 73 (Code 128) é aceito; o comprimento vem antes do conteúdo.
        if (proximo().toInt() != 73) {
            throw IllegalArgumentException("Código de barras fora do Code 128.")
        }
        // The length is a single byte, so there are at most 255 data bytes.
        val dados = proximos(numero())
        // Drops the "{B" code set B selector so only the printed text remains.
        val conteudo = PaginaDeCodigo850.decodificar(dados).removePrefix("{B")
        itens.add(ItemDaPrevia.Barras(conteudo, alturaDasBarras, moduloDasBarras))
    }

    private fun corte() {
        proximos(2) // dois bytes que a tela não usa
        itens.add(ItemDaPrevia.Corte)
    }

    private fun desconhecido(prefixo: String, comando: Char): Nothing =
        throw IllegalArgumentException("Comando $prefixo $comando fora da prévia.")

    private companion object {
        const val ESC: Byte = 27
        const val GS: Byte = 29
        const val LINE_FEED: Byte = 10
    }
}
