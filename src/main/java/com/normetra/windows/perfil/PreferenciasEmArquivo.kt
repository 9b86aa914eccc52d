package com.normetra.windows.perfil

import com.normetra.operador.armazenamento.Preferencias
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties
import kotlin.io.path.createDirectories

/**
 * Guarda a sessão num arquivo na pasta do usuário, no formato de [Properties].
 */
class PreferenciasEmArquivo(
    private val arquivo: Path,
    /** Atributos com que o arquivo é criado. No Windows, nenhum. */
    private val atributos: List<FileAttribute<*>> = emptyList(),
) : Preferencias {

    /**
     * Read once, as UTF-8. Later outside edits to the file are not seen, and the next save
     * overwrites them.
     */
    private val valores = Properties().apply {
        if (Files.exists(arquivo)) {
            InputStreamReader(Files.newInputStream(arquivo), Charsets.UTF_8).use { load(it) }
        }
    }

    @Synchronized
    override fun ler(chave: String): String? = valores.getProperty(chave)

    /**
     * One lock for reading, writing and deleting, so each save stores a consistent snapshot.
     */
    @Synchronized
    override fun gravar(chave: String, valor: String) {
        valores.setProperty(chave, valor)
        salvar()
    }

    @Synchronized
    override fun apagar(chave: String) {
        // Deleting an absent key skips the save, so the file is not created or rewritten.
        if (valores.remove(chave) != null) salvar()
    }

    /**
     * Grava um arquivo à parte e só então o coloca no lugar: uma queda no meio da gravação não
     * deixa um arquivo pela metade.
     */
    private fun salvar() {
        arquivo.parent.createDirectories()
        // The temporary file sits in the same folder so ATOMIC_MOVE can work. Its attributes are
        // set at creation, so it never exists with wider permissions.
        val temporario = Files.createTempFile(arquivo.parent, arquivo.fileName.toString(), SUFIXO_TEMPORARIO, *atributos.toTypedArray())
        OutputStreamWriter(Files.newOutputStream(temporario), Charsets.UTF_8).use { valores.store(it, null) }
        Files.move(temporario, arquivo, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    companion object {
        /** No Windows, sem atributos; nos outros sistemas, restrito ao dono. */
        fun doSistema(nomeDoSistema: String, arquivo: Path): PreferenciasEmArquivo =
            if (PastaDoPerfil.ehWindows(nomeDoSistema)) {
                // No attributes here, since a POSIX permission attribute is unsupported on Windows
                // file systems.
                PreferenciasEmArquivo(arquivo)
            } else {
                restritoAoDono(arquivo)
            }

        /** Só o dono lê e grava o arquivo. */
        fun restritoAoDono(arquivo: Path): PreferenciasEmArquivo =
            PreferenciasEmArquivo(
                arquivo,
                listOf(
                    PosixFilePermissions.asFileAttribute(
                        setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)
                    )
                ),
            )
    }
}
