package com.normetra.operador.impressao

import com.normetra.ticket.BlocoDoTicket
import com.normetra.ticket.DocumentoImpresso

/**
 * Tradução de um [DocumentoImpresso] para os comandos ESC/POS.
 *
 * É um codificador puro: o documento entra, bytes saem.
 */
class EscPos(
    private val papel: LarguraDoPapel,
    private val matrizDoQr: MatrizDoQr,
    /** Fornece os pontos da fonte. */
    fonteDePontos: FonteDePontos = fonteDePontosEmbutida(),
) {
    /**
     * Built once here, so desenhaAFaixa and the drawing share the same fit rules.
     */
    private val faixaEmPontos = FaixaEmPontos(fonteDePontos, papel.pontos)

    fun codificar(documento: DocumentoImpresso): ByteArray {
        val saida = SaidaEscPos()
        // ESC @ clears any state left from an earlier job before any command is sent.
        saida.comando(0x1B, 0x40) // inicializa
        saida.comando(0x1B, 0x74, 0x02) // página de código CP850
        // Espaçamento entre linhas de 24 pontos.
        saida.comando(0x1B, 0x33, 24)
        // Decide uma vez se a faixa é desenhada, e todos os blocos seguem a mesma regra.
        val blocos = documento.blocos()
        // The choice is made once for the whole document, so FaixaDoQr and SemFaixa never both
        // print. If a single faixa fails to fit, every SemFaixa alternative prints instead.
        val comFaixa = desenhaAFaixa(blocos)
        blocos.forEach { bloco(saida, it, comFaixa) }
        // This is a partial cut with feed, and it comes after every block.
        saida.comando(0x1D, 0x56, 0x42, 0x00) // corte parcial com avanço
        return saida.bytes()
    }

    /**
     * Desenha a faixa quando o documento a traz e todas as faixas cabem na largura em pontos do
     * papel.
     */
    private fun desenhaAFaixa(blocos: List<BlocoDoTicket>): Boolean {
        val faixas = blocos.filterIsInstance<BlocoDoTicket.FaixaDoQr>()
        // A document with no FaixaDoQr prints its SemFaixa blocks.
        if (faixas.isEmpty()) return false
        // Each faixa is checked by the module count of its own QR.
        return faixas.all { faixaEmPontos.cabe(matrizDoQr.modulos(it.conteudo).size) }
    }

    private fun bloco(saida: SaidaEscPos, bloco: BlocoDoTicket, comFaixa: Boolean) {
        when (bloco) {
            // Sem faixa o bloco não aparece.
            is BlocoDoTicket.FaixaDoQr ->
                if (comFaixa) faixa(saida, bloco)
            is BlocoDoTicket.SemFaixa ->
                if (!comFaixa) bloco(saida, bloco.bloco, comFaixa)
            is BlocoDoTicket.Tabela -> tabela(saida, bloco, FormaDaTabela.de(bloco, papel))
            BlocoDoTicket.Separador -> alinhado(saida, 0.toByte()) {
                miudo(saida) { it.linha("-".repeat(papel.colunasMiudas)) }
            }
            is BlocoDoTicket.Assinatura -> centralizado(saida) { saida ->
                saida.quebra()
                saida.quebra()
                saida.linha("_".repeat(papel.colunasDaAssinatura))
                miudo(saida) { linhas(it, bloco.rotulo, papel.colunasMiudas) }
            }
            is BlocoDoTicket.Titulo -> centralizado(saida) {
                // 0x10 doubles only the width, so half as many columns fit on a line.
                negrito(saida) { tamanho(it, 0x10) { linhas(it, bloco.texto, papel.colunas / 2) } }
            }
            is BlocoDoTicket.Subtitulo -> centralizado(saida) {
                linhas(it, bloco.texto, papel.colunas)
            }
            is BlocoDoTicket.Destaque -> destaque(saida, bloco.texto)
            is BlocoDoTicket.Aviso -> aviso(saida, bloco.texto)
            is BlocoDoTicket.Texto -> alinhado(saida, 0.toByte()) {
                miudo(saida) { linhas(it, bloco.texto, papel.colunasMiudas) }
            }
            is BlocoDoTicket.Campo -> campo(saida, bloco.rotulo, bloco.valor, bloco.negrito)
            is BlocoDoTicket.Par -> par(saida, bloco)
            is BlocoDoTicket.ValorEmLinha -> valorEmLinha(saida, bloco)
            is BlocoDoTicket.Faixa -> faixa(saida, bloco)
            is BlocoDoTicket.Partes -> centralizado(saida) {
                miudo(saida) { saida ->
                    linhasDasPartes(bloco.partes, papel.colunasMiudas).forEach { saida.linha(it) }
                }
            }
            is BlocoDoTicket.CodigoEmDestaque -> emDestaque(saida, bloco.rotulo, bloco.valor)
            is BlocoDoTicket.Qr -> centralizado(saida) { imagem(it, matrizDoQr.modulos(bloco.conteudo)) }
            is BlocoDoTicket.CodigoDeBarras ->
                centralizado(saida) { codigoDeBarras(it, bloco.conteudo) }
            is BlocoDoTicket.Codigo -> centralizado(saida) {
                linhas(it, bloco.rotulo, papel.colunas)
                negrito(it) { linhas(it, bloco.valor, papel.colunas) }
            }
            is BlocoDoTicket.Rodape -> centralizado(saida) {
                miudo(saida) { linhas(it, bloco.texto, papel.colunasMiudas) }
            }
        }
    }

    /** Rótulo em cima e, logo abaixo, o valor em negrito e em tamanho dobrado. */
    private fun emDestaque(saida: SaidaEscPos, rotulo: String, valor: String) =
        centralizado(saida) {
            // Dobrado, cada caractere ocupa duas colunas.
            linhas(it, rotulo, papel.colunas)
            // 0x11 doubles width and height; line wrapping uses the same halved column count.
            negrito(it) { dobrado(it) { linhas(it, valor, papel.colunas / 2) } }
        }

    /** Dois pares rótulo/valor na mesma linha, os valores em negrito. */
    private fun par(saida: SaidaEscPos, par: BlocoDoTicket.Par) {
        val esquerda = "${par.rotulo} "
        val direita = "${par.rotulo2} "
        // This is the gap that right-aligns the second pair. Example: 48 columns, "Placa " (6), a
        // value of 7, "Vaga " (5) and a value of 3 leave 27 spaces.
        val meio = papel.colunas - esquerda.length - par.valor.length - direita.length -
            par.valor2.length
        // Se não couber, vira um campo rotulo/valor por par.
        if (meio < 1) {
            campo(saida, par.rotulo, par.valor)
            return campo(saida, par.rotulo2, par.valor2)
        }
        alinhado(saida, 0.toByte()) {
            it.texto(esquerda)
            negrito(it) { it.texto(par.valor) }
            it.texto(" ".repeat(meio) + direita)
            negrito(it) { it.texto(par.valor2) }
            it.quebra()
        }
    }

    /** Rótulo e valor dobrado na mesma linha; sem espaço, vira um [emDestaque]. */
    private fun valorEmLinha(saida: SaidaEscPos, bloco: BlocoDoTicket.ValorEmLinha) {
        // O valor dobrado ocupa duas colunas por caractere; se rotulo e valor não cabem na
        // linha, vira uma linha para cada.
        val largura = bloco.rotulo.length + 1 + 2 * bloco.valor.length
        // Example: rotulo "Total" (5) plus 1 space plus 2×8 for the value gives 22.
        if (largura > papel.colunas)
            return emDestaque(saida, bloco.rotulo, bloco.valor)
        centralizado(saida) {
            it.texto("${bloco.rotulo} ")
            negrito(it) { dobrado(it) { it.texto(bloco.valor) } }
            it.quebra()
        }
    }

    /** Texto invertido seguido do aviso; em linhas separadas se o papel for estreito. */
    private fun faixa(saida: SaidaEscPos, faixa: BlocoDoTicket.Faixa) {
        // O invertido leva um espaço de cada lado e o aviso um espaço antes.
        val largura = faixa.invertido.length + 2 + 1 + faixa.aviso.length
        // The width counts the two padding spaces around the inverted text and the one space
        // before the aviso.
        if (largura > papel.colunas) {
            destaque(saida, faixa.invertido)
            aviso(saida, faixa.aviso)
            return
        }
        centralizado(saida) {
            negrito(it) {
                inverso(it) { it.texto(" ${faixa.invertido} ") }
                it.texto(" ${faixa.aviso}")
            }
            it.quebra()
        }
    }

    private fun destaque(saida: SaidaEscPos, texto: String) =
        centralizado(saida) {
            negrito(it) { inverso(it) { linhas(it, texto, papel.colunas) } }
        }

    private fun aviso(saida: SaidaEscPos, texto: String) =
        centralizado(saida) { negrito(it) { linhas(it, texto, papel.colunas) } }

    /**
     * Rótulo à esquerda e valor à direita na mesma linha; se não couberem, cada um vai para a
     * sua.
     */
    private fun campo(saida: SaidaEscPos, rotulo: String, valor: String, emNegrito: Boolean = false) =
        alinhado(saida, 0.toByte()) {
            // When the two fit exactly, espaco is 0 and the split form is used, so a gap of at
            // least one space is always kept.
            val imprime = { saida: SaidaEscPos ->
                // Sem ao menos um espaço entre os dois, o valor desce para a linha de baixo.
                val espaco = papel.colunas - rotulo.length - valor.length
                if (espaco > 0) saida.linha(rotulo + " ".repeat(espaco) + valor)
                else {
                    linhas(saida, rotulo, papel.colunas)
                    linhas(saida, valor, papel.colunas)
                }
            }
            if (emNegrito) negrito(it, imprime) else imprime(it)
        }

    /** Imprime a tabela na forma já decidida: em colunas ou, em fonte miúda, como texto corrido. */
    private fun tabela(saida: SaidaEscPos, tabela: BlocoDoTicket.Tabela, forma: FormaDaTabela) {
        alinhado(saida, 0.toByte()) {
            when (forma) {
                is FormaDaTabela.EmColunas ->
                    if (forma.miuda) miudo(it) { emColunas(it, tabela, forma) }
                    else emColunas(it, tabela, forma)
                // Cells are joined with " · " and wrapped to the small-font width.
                FormaDaTabela.EmTexto ->
                    miudo(it) { saida ->
                        // Os títulos das colunas vão como primeira linha.
                        (if (tabela.semTitulo) tabela.linhas
                        else listOf(tabela.colunas.map { it.titulo }) + tabela.linhas)
                            .forEach { linha ->
                                linhas(saida, linha.joinToString(" · "), papel.colunasMiudas)
                            }
                    }
            }
        }
    }

    /**
     * Colunas lado a lado, cada célula formatada pela [FormaDaTabela.EmColunas]; os títulos em
     * negrito.
     */
    private fun emColunas(
        saida: SaidaEscPos,
        tabela: BlocoDoTicket.Tabela,
        forma: FormaDaTabela.EmColunas,
    ) {
        if (!tabela.semTitulo) {
            negrito(saida) {
                // Title cells are printed whole, padding included, and all of them sit inside the
                // bold span.
                it.texto(tabela.colunas.indices.joinToString("") { indice ->
                    forma.celula(indice, tabela.colunas[indice].titulo, tabela.colunas[indice].alinhar).inteira
                })
            }
            saida.quebra()
        }
        tabela.linhas.forEach { linha ->
            linha.forEachIndexed { indice, texto ->
                val coluna = tabela.colunas[indice]
                val celula = forma.celula(indice, texto, coluna.alinhar)
                saida.texto(celula.antes)
                if (coluna.negrito) negrito(saida) { it.texto(celula.texto) }
                else saida.texto(celula.texto)
                saida.texto(celula.depois)
            }
            saida.quebra()
        }
    }

    /**
     * QR ampliado: cada módulo vira um quadrado de pontos do tamanho que cabe no papel, entre 1 e
     * [LarguraDoPapel.pontosPorModuloDoQr].
     */
    private fun imagem(saida: SaidaEscPos, matriz: List<List<Boolean>>) {
        // Uses the largest whole scale that fits the paper, capped at pontosPorModuloDoQr.
        // Example: 384 points and 25 modules give 15. A matrix wider than the paper still gets 1
        // point per module.
        val pontosPorModulo = (papel.pontos / matriz.size).coerceIn(1, papel.pontosPorModuloDoQr)
        val linhas = matriz.flatMap { linha ->
            val linhaEscalada = linha.flatMap { modulo -> List(pontosPorModulo) { modulo } }
            List(pontosPorModulo) { linhaEscalada }
        }
        // The image is exactly as wide as the scaled matrix, not the full paper.
        raster(saida, linhas, matriz.size * pontosPorModulo)
    }

    /** Faixa desenhada em pontos a partir dos módulos do QR, na largura inteira do papel. */
    private fun faixa(saida: SaidaEscPos, faixa: BlocoDoTicket.FaixaDoQr) {
        val desenho = matrizDoQr.modulos(faixa.conteudo)
        // The faixa always spans the whole paper width in points.
        raster(saida, faixaEmPontos.desenhar(desenho, faixa.linhas).map(BooleanArray::asList),
            papel.pontos)
    }

    /**
     * Comando `GS v 0` e os bytes que ele pede, uma linha de pontos por vez, com a largura
     * arredondada para o byte. O modo (o byte `m`) fica em 0, normal.
     */
    private fun raster(saida: SaidaEscPos, linhas: List<List<Boolean>>, largura: Int) {
        // Rounds the width up to whole bytes. Example: 385 points need 49 bytes.
        val bytesPorLinha = (largura + 7) / 8
        saida.comando(
            0x1D, 0x76, 0x30, 0x00, // GS v 0, modo normal
            bytesPorLinha.baixo(), bytesPorLinha.alto(), // xL xH
            linhas.size.baixo(), linhas.size.alto(), // yL yH
        )
        linhas.forEach { saida.comando(*empacotar(it, bytesPorLinha)) }
    }

    /** Código de barras CODE128, conjunto B, gerado pela própria impressora. */
    private fun codigoDeBarras(saida: SaidaEscPos, texto: String) {
        // The "{B" prefix selects code set B, and it is counted in the length byte sent below.
        val dados = ("{B$texto").encodeToByteArray()
        saida.comando(0x1D, 0x48, 0x00) // sem texto legível
        saida.comando(0x1D, 0x68, 40) // altura: 40 pontos
        saida.comando(0x1D, 0x77, 0x02) // largura do módulo
        // The length here is the size of the encoded bytes, not the count of characters.
        saida.comando(0x1D, 0x6B, 0x49, dados.size.toByte(), *dados) // 0x49 = CODE128
        saida.quebra()
    }

    private fun empacotar(pontos: List<Boolean>, bytes: Int) = ByteArray(bytes) { indice ->
        var acumulador = 0
        repeat(8) {
            // Points past the end of the line become white bits, and the leftmost point is the
            // most significant bit (0x80). Example: 10 points fill 2 bytes, and the last 6 bits of
            // the second byte stay 0.
            val escuro = indice * 8 + it < pontos.size && pontos[indice * 8 + it]
            if (escuro) acumulador = acumulador or (0x80 shr it)
        }
        acumulador.toByte()
    }

    /** Byte baixo e alto do comprimento que o comando raster recebe em dois campos. */
    private fun Int.baixo() = (this and 0xFF).toByte()
    /**
     * Low byte first. Example: 576 becomes 0x40, 0x02. Only the low 16 bits are sent.
     */
    private fun Int.alto() = ((this shr 8) and 0xFF).toByte()

    private fun centralizado(saida: SaidaEscPos, conteudo: (SaidaEscPos) -> Unit) =
        alinhado(saida, 1.toByte(), conteudo)

    private fun alinhado(saida: SaidaEscPos, alinhamento: Byte, conteudo: (SaidaEscPos) -> Unit) {
        // The alignment stays in effect afterwards, so every block sets its own.
        saida.comando(0x1B, 0x61, alinhamento)
        conteudo(saida)
    }

    private fun negrito(saida: SaidaEscPos, conteudo: (SaidaEscPos) -> Unit) =
        ligado(saida, 0x1B, 0x45, conteudo)

    private fun inverso(saida: SaidaEscPos, conteudo: (SaidaEscPos) -> Unit) =
        ligado(saida, 0x1D, 0x42, conteudo)

    private fun ligado(
        saida: SaidaEscPos,
        cmd: Byte,
        marca: Byte,
        conteudo: (SaidaEscPos) -> Unit,
    ) {
        saida.comando(cmd, marca, 0x01)
        conteudo(saida)
        // Off is always sent with 0x00, so nesting the same attribute ends it at the inner close.
        saida.comando(cmd, marca, 0x00)
    }

    private fun dobrado(saida: SaidaEscPos, conteudo: (SaidaEscPos) -> Unit) =
        tamanho(saida, 0x11, conteudo)

    private fun tamanho(saida: SaidaEscPos, fator: Byte, conteudo: (SaidaEscPos) -> Unit) {
        saida.comando(0x1D, 0x21, fator)
        conteudo(saida)
        // The size goes back to normal, not to any enclosing size.
        saida.comando(0x1D, 0x21, 0x00)
    }

    /** Fonte B: menor e mais estreita. */
    private fun miudo(saida: SaidaEscPos, conteudo: (SaidaEscPos) -> Unit) {
        saida.comando(0x1B, 0x4D, 0x01)
        saida.comando(0x1B, 0x33, 20) // avanço proporcional à fonte menor, não ao de 24 pontos
        conteudo(saida)
        // This has to match the 24-point spacing set in codificar.
        saida.comando(0x1B, 0x33, 24)
        saida.comando(0x1B, 0x4D, 0x00)
    }

    /** Quebra o texto em linhas da largura dada e imprime cada uma. */
    private fun linhas(saida: SaidaEscPos, texto: String, largura: Int) =
        quebrarEmLinhas(texto, largura).forEach(saida::linha)
}
