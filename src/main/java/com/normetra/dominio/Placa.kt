/*
 * Derives, per plate position, which symbols any known format accepts, and identifies a plate's
 * format.
 */
package com.normetra.dominio

private const val LETRA_NA_MASCARA = 'A'

internal val letras = ('A'..'Z').toSet()

internal val numeros = ('0'..'9').toSet()

object Placa {
    const val TAMANHO = 7
    const val POSICAO_QUE_DEFINE_O_FORMATO = 4

    val posicoes: List<SimbolosDaPosicao> =
        (0 until TAMANHO).map { posicao ->
            val aceitos =
                FormatoDePlaca.entries.flatMap { formato -> formato.simbolosDa(posicao) }.toSet()
            // Mercosul and old masks give letters at 0–2, digits at 3, 5 and 6, and both at 4.
            // first throws if a union matches no group.
            SimbolosDaPosicao.entries.first { grupo -> grupo.aceitos == aceitos }
        }

    fun simbolosDa(posicao: Int): SimbolosDaPosicao? = posicoes.getOrNull(posicao)

    fun formato(placa: String): FormatoDePlaca? =
        FormatoDePlaca.entries.firstOrNull { formato -> formato.aceita(placa) }

    // A letter at index 4 means MERCOSUL, a digit ANTIGA, anything else null.
    fun formatoPelaQuintaPosicao(caractere: Char): FormatoDePlaca? =
        FormatoDePlaca.entries.firstOrNull { formato ->
            formato.simbolosDa(POSICAO_QUE_DEFINE_O_FORMATO).contains(caractere)
        }
}
