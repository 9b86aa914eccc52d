package com.normetra.sync

/**
 * Onde fica guardada a chave do banco local. A implementação depende da
 * plataforma.
 */
interface GuardaDaChaveDoBanco {
    /** A chave guardada, ou `null` se ainda não houver uma. */
    fun ler(): ByteArray?

    /** Guarda a [chave]. */
    fun gravar(chave: ByteArray)
}
