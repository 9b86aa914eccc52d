package com.normetra.sync

/**
 * Os arquivos do banco local, pelo nome. A implementação depende da plataforma.
 */
interface ArquivosDoBancoLocal {
    /** Se há um arquivo com esse [nome]. */
    fun existe(nome: String): Boolean

    /** Muda o arquivo [de] para o nome [para]. */
    fun mover(de: String, para: String)
}
