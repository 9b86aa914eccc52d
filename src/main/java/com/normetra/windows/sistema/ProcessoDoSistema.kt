package com.normetra.windows.sistema

import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration

/** Roda comandos via [ProcessBuilder], com prazo e pasta de trabalho opcional. */
class ProcessoDoSistema(
    private val prazo: Duration,
    private val pastaDeTrabalho: Path? = null,
) : ComandoDoSistema {
    override fun rodar(
        comando: List<String>,
        entrada: ByteArray,
    ): SaidaDoComando {
        // If start throws, no reader threads have been started yet.
        val processo =
            ProcessBuilder(comando)
                .directory(pastaDeTrabalho?.toFile())
                .start()
        // stdout e stderr são lidos em paralelo para o processo não travar com um buffer cheio.
        var saida = ""
        var erro = ""
        val leituras =
            listOf(
                thread { saida = processo.inputStream.readAllBytes().decodeToString() },
                thread { erro = processo.errorStream.readAllBytes().decodeToString() },
                // Escreve a entrada no stdin e o fecha.
                thread { escrever(processo, entrada) },
            )
        // Passou do prazo: mata o processo e falha.
        if (!processo.waitFor(prazo.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
            // On timeout the reader threads are not joined and are left to finish on their own.
            processo.destroyForcibly()
            throw IOException("${comando.first()}: passou do prazo de $prazo")
        }
        // Joining after waitFor makes saida and erro fully read and visible before they are
        // returned.
        leituras.forEach(Thread::join)
        return SaidaDoComando(processo.exitValue(), saida, erro)
    }

    // Escreve a entrada e fecha o stdin do processo.
    private fun escrever(
        processo: Process,
        entrada: ByteArray,
    ) {
        try {
            // use closes stdin even when entrada is empty, so a process that reads stdin gets
            // end-of-input.
            processo.outputStream.use { it.write(entrada) }
        } catch (_: IOException) {
            // Falhas ao escrever (por exemplo, stdin já fechado pelo processo) são ignoradas.
        }
    }
}
