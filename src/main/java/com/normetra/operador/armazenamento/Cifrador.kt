package com.normetra.operador.armazenamento

/**
 * Cifra simétrica de dados guardados como texto.
 */
interface Cifrador {
    /** Cifra [dados] e devolve o texto a guardar. */
    fun cifrar(dados: ByteArray): String

    /**
     * Os dados de volta. Lança [CifraIlegivel] quando o texto não decifra com a chave.
     */
    fun decifrar(texto: String): ByteArray
}

/** Um [Cifrador.decifrar] que devolve nulo em vez de lançar. */
fun Cifrador.decifrarOuNulo(texto: String): ByteArray? = runCatching { decifrar(texto) }.getOrNull()
