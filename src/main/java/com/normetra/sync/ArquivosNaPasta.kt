package com.normetra.sync

import java.io.File
import java.nio.file.Files

/**
 * Os arquivos do banco local numa [pasta] do computador.
 */
class ArquivosNaPasta(private val pasta: File) : ArquivosDoBancoLocal {
    override fun existe(nome: String): Boolean = File(pasta, nome).exists()

    /**
     * Sem substituir: um destino que já existe faz o movimento falhar. O log do banco (`-wal`,
     * `-shm`, `-journal`) vai junto, com o mesmo sufixo no nome novo.
     */
    override fun mover(de: String, para: String) {
        Files.move(File(pasta, de).toPath(), File(pasta, para).toPath())
        for (sufixo in listOf("-wal", "-shm", "-journal")) {
            val companheiro = File(pasta, de + sufixo)
            if (companheiro.exists()) Files.move(companheiro.toPath(), File(pasta, para + sufixo).toPath())
        }
    }
}
