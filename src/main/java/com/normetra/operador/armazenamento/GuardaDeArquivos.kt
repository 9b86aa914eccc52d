package com.normetra.operador.armazenamento

/**
 * Onde o operador guarda arquivos avulsos, por nome plano e com os bytes inteiros.
 */
interface GuardaDeArquivos {
    /**
     * Null when no file is stored under nome.
     */
    fun ler(nome: String): ByteArray?

    /** Grava os [bytes] em [nome]; um nome já ocupado é o mesmo arquivo rescrito. */
    fun guardar(nome: String, bytes: ByteArray)

    /** Apaga o arquivo de [nome]. */
    fun apagar(nome: String)

    /** Os nomes guardados, em ordem. */
    fun nomes(): List<String>
}
