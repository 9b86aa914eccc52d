package com.normetra.operador.impressao.redelocal

import com.normetra.auth.PinOffline
import com.normetra.cripto.Cripto

/**
 * O código de pareamento que a tela mostra e o celular digita: 10 caracteres do alfabeto Crockford,
 * 50 bits.
 */
object CodigoDoPareamento {

    const val TAMANHO = 10

    /** Crockford: sem `I L O U`. */
    private const val ALFABETO = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    /** Letras que a mão confunde com dígitos. */
    private val PARECIDAS = mapOf('O' to '0', 'I' to '1', 'L' to '1')

    private const val METADE = TAMANHO / 2

    /** Divide o código na tela em duas metades. */
    private const val SEPARADOR = '-'

    /**
     * 256 is a multiple of 32, so each byte picks a letter evenly from its low 5 bits, and ten
     * bytes give 50 bits.
     */
    fun sortear(
        bytes: (Int) -> ByteArray = Cripto::bytesAleatorios,
    ): String = bytes(TAMANHO).joinToString("") { ALFABETO[(it.toInt() and 0xFF) % 32].toString() }

    /**
     * Aceita o que a mão digita: minúsculas, `O`/`I`/`L` no lugar de `0`/`1`, o `-` da tela e espaços.
     * Devolve `null` se o resultado não tiver [TAMANHO] caracteres do alfabeto.
     */
    fun normalizar(texto: String): String? {
        // For example, "abcde-fghol" becomes "ABCDEFGH01".
        val limpo = texto
            .uppercase()
            .filterNot { it == SEPARADOR || it.isWhitespace() }
            .map { PARECIDAS[it] ?: it }
            .joinToString("")
        // U has no substitute, so a code containing it is rejected.
        return limpo.takeIf { it.length == TAMANHO && it.all(ALFABETO::contains) }
    }

    /** O formato de exibição — `ABCDE-FGHJK`. Só a tela lê; a chave deriva do código nu. */
    fun naTela(codigo: String): String = codigo.take(METADE) + SEPARADOR + codigo.drop(METADE)

    /** Deriva a chave do código com Argon2id, nos mesmos parâmetros de [PinOffline.PARAMETROS]. */
    fun chave(codigo: String, sal: ByteArray): ByteArray =
        Cripto.argon2id(codigo.encodeToByteArray(), sal, PinOffline.PARAMETROS)
}
