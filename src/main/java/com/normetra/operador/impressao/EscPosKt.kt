/*
 * Holds ESC/POS byte constants and two functions that wrap text to a fixed width. quebrarEmLinhas
 * wraps words. linhasDasPartes joins parts with " · " and hands any part longer than the width to
 * quebrarEmLinhas.
 */
@file:JvmName("EscPosKt")

package com.normetra.operador.impressao

const val ESC: Byte = 0x1B   // 27
const val GS: Byte = 0x1D    // 29
const val LF: Byte = 0x0A    // 10

private const val ALINHAR_ESQUERDA: Byte = 0x00
private const val ALINHAR_CENTRO: Byte = 0x01

private const val LIGADO: Byte = 0x01
private const val DESLIGADO: Byte = 0x00

private const val TAMANHO_NORMAL: Byte = 0x00
private const val ALTURA_E_LARGURA_DOBRADAS: Byte = 0x11
private const val SO_LARGURA_DOBRADA: Byte = 0x10

private const val FATOR_DO_TAMANHO_DOBRADO = 2

private const val FONTE_B: Byte = 0x01
private const val FONTE_A: Byte = 0x00

private const val ESPACO_ENTRE_LINHAS: Byte = 0x18  // 24
private const val ESPACO_DA_FONTE_B: Byte = 0x14    // 20

private const val CORTE_PARCIAL: Byte = 0x42      // 66
private const val CORTE_SEM_AVANCO: Byte = 0x00

private const val SEPARADOR = '-'
private const val TRACO_DA_ASSINATURA = '_'
private const val ESPACO = " "
private const val ESPACOS_DA_FAIXA = 2

private const val RASTER_NORMAL: Byte = 0x00

private const val BARRAS_SEM_TEXTO: Byte = 0x00

private const val BARRAS_ALTURA_EM_PONTOS: Byte = 0x28   // 40

/** Largura do módulo em pontos. */
private const val BARRAS_LARGURA_DO_MODULO: Byte = 0x02

/** Code 128, conjunto B. */
const val BARRAS_CODE128: Byte = 0x49   // 73
const val BARRAS_CONJUNTO_B = "{B"

const val BITS_POR_BYTE = 8
const val MASCARA_DO_BYTE = 0xFF
const val BIT_MAIS_ALTO = 0x80

/** Quebra o texto em linhas de até `largura` caracteres; palavra maior que a largura é partida. */
fun quebrarEmLinhas(texto: String, largura: Int): List<String> {
    val linhas = mutableListOf<String>()
    var atual = ""
    // Splitting on single spaces and dropping empties collapses repeated spaces. Each word is cut
    // into chunks of at most largura, so width 4 turns "abcdefghij" into "abcd", "efgh", "ij";
    // chunked throws if largura is not positive.
    texto.split(' ').filter { it.isNotEmpty() }.flatMap { it.chunked(largura) }.forEach { palavra ->
        atual = when {
            atual.isEmpty() -> palavra
            // The +1 counts the joining space: "ab" plus "cd" at width 5 gives 2+1+2=5, so they
            // share a line.
            atual.length + 1 + palavra.length <= largura -> "$atual$ESPACO$palavra"
            else -> {
                linhas.add(atual)
                palavra
            }
        }
    }
    // The last line is always appended, so empty text returns one empty string.
    return linhas + atual
}

/** Junta as partes, separadas por " · ", em linhas de até `largura` caracteres. */
fun linhasDasPartes(partes: List<String>, largura: Int): List<String> {
    val linhas = mutableListOf<String>()
    var atual = ""
    partes.forEach { parte ->
        val candidata = if (atual.isEmpty()) parte else "$atual \u00b7 $parte"
        when {
            candidata.length <= largura -> atual = candidata
            // Only reached with atual non-empty, since otherwise candidata equals parte.
            parte.length <= largura -> {
                linhas.add(atual)
                atual = parte
            }
            else -> {
                // An oversized part gets lines of its own, and resetting atual makes the next part
                // start a fresh line.
                if (atual.isNotEmpty()) linhas.add(atual)
                linhas.addAll(quebrarEmLinhas(parte, largura))
                atual = ""
            }
        }
    }
    // Drops a trailing empty line but still returns one empty string when there is no output.
    return if (atual.isEmpty() && linhas.isNotEmpty()) linhas else linhas + atual
}
