package com.normetra.windows.instancia

import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * Trava de instância única por bloqueio de arquivo.
 */
class TravaEmArquivo(private val arquivo: Path) : TravaDaMaquina {
    // Mantido no campo para que o bloqueio dure enquanto a instância viver.
    private var trava: FileLock? = null

    override fun pedir(): RespostaDaTrava {
        return try {
            // CREATE makes the file on the first run. Only the lock on it matters, not its
            // contents.
            arquivo.parent.let(Files::createDirectories)
            // The channel is never closed here. The lock stays with it until the process ends.
            trava = FileChannel.open(
                arquivo,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
            ).tryLock()
            // `tryLock` devolve null quando outro processo já tem o bloqueio.
            if (trava != null) {
                trava?.let(OBTIDAS::add)
                RespostaDaTrava.OBTIDA
            } else {
                RespostaDaTrava.COM_OUTRA_INSTANCIA
            }
        } catch (e: OverlappingFileLockException) {
            // O bloqueio já é deste mesmo processo.
            RespostaDaTrava.COM_OUTRA_INSTANCIA
        } catch (e: IOException) {
            // Any I/O failure, such as a folder or file that cannot be created, ends up here, and
            // the app still opens.
            RespostaDaTrava.INDISPONIVEL
        }
    }

    private companion object {
        /** Sem uma referência viva, o coletor fecha o canal e solta a trava com o App aberto. */
        val OBTIDAS = java.util.Collections.synchronizedList(mutableListOf<FileLock>())
    }
}
