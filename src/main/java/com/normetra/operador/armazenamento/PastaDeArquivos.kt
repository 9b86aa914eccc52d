package com.normetra.operador.armazenamento

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Uma pasta como [GuardaDeArquivos]. Um arquivo por nome; a gravação escreve num arquivo temporário
 * primeiro e só no fim o move, atomicamente, para o nome final.
 */
class PastaDeArquivos(
    private val pasta: File,
) : GuardaDeArquivos {
    override fun ler(nome: String): ByteArray? = File(pasta, nome).takeIf { it.isFile }?.readBytes()

    override fun guardar(nome: String, bytes: ByteArray) {
        pasta.mkdirs()
        // The temporary file stays in the same folder, so the atomic move needs only one
        // filesystem. A crash leaves either the old file or the .tmp file.
        val reserva = File(pasta, nome + TEMPORARIO)
        reserva.writeBytes(bytes)
        Files.move(reserva.toPath(), File(pasta, nome).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    override fun apagar(nome: String) {
        File(pasta, nome).delete()
    }

    /**
     * listFiles is null when the folder is missing or unreadable. Leftover .tmp files are listed
     * too.
     */
    override fun nomes(): List<String> = (pasta.listFiles() ?: emptyArray())
        .filter { it.isFile }
        .map { it.name }
        .sorted()
}

private const val TEMPORARIO = ".tmp"
