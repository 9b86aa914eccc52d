package com.normetra.operador.impressao

// Limites do ASCII imprimível e do Latin-1 usados pela [PaginaDeCodigo850].
private const val PRIMEIRO_ASCII_IMPRIMIVEL: Char = ' '
private const val ULTIMO_ASCII_IMPRIMIVEL: Char = '~'
/**
 * Characters 0x7F to 0x9F fall outside both ranges and encode as '?'.
 */
private const val INICIO_DO_LATIN1: Char = '\u00A0'
private const val FIM_DO_LATIN1: Char = '\u00FF'

// O que sai no lugar do caractere que a página não tem.
private const val FORA_DA_PAGINA: Char = '?'

/**
 * Texto para a impressora na página de código 850: a impressora lê byte a
 * byte, não UTF-8, então o texto passa por aqui antes de sair.
 *
 * O [NUMERO_NO_ESC_T] é o número da página no comando `ESC t`.
 */
object PaginaDeCodigo850 {
    /** O número da página 850 no `ESC t`. */
    const val NUMERO_NO_ESC_T: Byte = 2

    /**
     * Os bytes do texto, pela página 850. O que não tem representação nela
     * vira `'?'`.
     */
    fun codificar(texto: String): ByteArray = ByteArray(texto.length) { i -> byteDe(texto[i]) }

    /**
     * O texto dos bytes pela página 850, o inverso da [codificar]. Byte que a
     * página não tem vira `'?'`.
     */
    fun decodificar(bytes: List<Byte>): String = bytes.map(::caractereDe).joinToString("")

    private fun caractereDe(b: Byte): Char {
        // The mask undoes the sign: byte -126 becomes 130 (0x82), the key CARACTERES uses.
        val valor = b.toInt() and 0xFF
        // Control bytes and bytes missing from LATIN1 decode to '?', so round trips keep only
        // printable ASCII and Latin-1.
        return if (valor in 0x20..0x7E) valor.toChar() else CARACTERES[valor] ?: FORA_DA_PAGINA
    }

    // Os bytes acima de 0x7F ficam negativos no Byte (com sinal); é o mesmo byte que vai à impressora.
    private fun byteDe(caractere: Char): Byte = when {
        // Each UTF-16 unit becomes one byte, so a surrogate pair becomes two '?'.
        caractere in PRIMEIRO_ASCII_IMPRIMIVEL..ULTIMO_ASCII_IMPRIMIVEL -> caractere.code.toByte()
        // Subtracting 0xA0 indexes the 96-entry table: 'é' (0xE9) gives index 73, byte 0x82,
        // stored as -126.
        caractere in INICIO_DO_LATIN1..FIM_DO_LATIN1 -> LATIN1[caractere.code - 0xA0].toByte()
        else -> FORA_DA_PAGINA.code.toByte()
    }

    /** O byte da página 850 de cada caractere do 0xA0 ao 0xFF. */
    @Suppress("MagicNumber")
    private val LATIN1 = intArrayOf(
        0xFF, 0xAD, 0xBD, 0x9C, 0xCF, 0xBE, 0xDD, 0xF5, 0xF9, 0xB8, 0xA6, 0xAE, 0xAA, 0xF0, 0xA9, 0xEE,
        0xF8, 0xF1, 0xFD, 0xFC, 0xEF, 0xE6, 0xF4, 0xFA, 0xF7, 0xFB, 0xA7, 0xAF, 0xAC, 0xAB, 0xF3, 0xA8,
        0xB7, 0xB5, 0xB6, 0xC7, 0x8E, 0x8F, 0x92, 0x80, 0xD4, 0x90, 0xD2, 0xD3, 0xDE, 0xD6, 0xD7, 0xD8,
        0xD1, 0xA5, 0xE3, 0xE0, 0xE2, 0xE5, 0x99, 0x9E, 0x9D, 0xEB, 0xE9, 0xEA, 0x9A, 0xED, 0xE8, 0xE1,
        0x85, 0xA0, 0x83, 0xC6, 0x84, 0x86, 0x91, 0x87, 0x8A, 0x82, 0x88, 0x89, 0x8D, 0xA1, 0x8C, 0x8B,
        0xD0, 0xA4, 0x95, 0xA2, 0x93, 0xE4, 0x94, 0xF6, 0x9B, 0x97, 0xA3, 0x96, 0x81, 0xEC, 0xE7, 0x98,
    )

    /** O inverso da [LATIN1]: do byte da página ao caractere Latin-1. */
    private val CARACTERES: Map<Int, Char> = LATIN1.withIndex()
        .associate { (indice, valor) -> valor to (0xA0 + indice).toChar() }
}
