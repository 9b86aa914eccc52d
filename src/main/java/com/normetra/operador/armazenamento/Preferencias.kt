package com.normetra.operador.armazenamento

/**
 * Leitura e escrita de chaves soltas de texto.
 */
interface Preferencias {
    /**
     * Null when chave has no value, which readers treat as absent.
     */
    fun ler(chave: String): String?

    fun gravar(chave: String, valor: String)

    /** Apaga [chave]. */
    fun apagar(chave: String)
}
