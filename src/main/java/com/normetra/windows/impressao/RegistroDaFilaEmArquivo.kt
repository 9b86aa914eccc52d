/*
 * Each queue event becomes a timestamped text line, appended to a per-day log file inside a
 * folder. The clock is injected. When a write fails, the error goes to a callback and nothing is
 * thrown.
 */
package com.normetra.windows.impressao

import com.normetra.operador.impressao.EventoDaFila
import com.normetra.operador.impressao.RegistroDaFila
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.time.Instant
import kotlin.time.toJavaInstant

private const val NOME_DO_LOG: String = "fila-de-impressao"

private const val EXTENSAO_DO_LOG: String = ".log"

class RegistroDaFilaEmArquivo(
    private val pasta: Path,
    private val agora: () -> Instant,
    private val relatarFalha: (String) -> Unit,
) : RegistroDaFila {

    /**
     * Synchronized so that concurrent calls on the same instance append their lines one at a time.
     */
    @Synchronized
    override fun registrar(evento: EventoDaFila) {
        val instante = agora()
        val linha = "$instante ${evento.texto}\n"
        // The same instant stamps the line and picks the file, so a line's date always matches the
        // date in its file name.
        val arquivo = arquivoDoDia(instante)
        try {
            // The folder is created on every write, so a folder that is missing or was deleted
            // comes back before the append.
            Files.createDirectories(pasta)
            Files.write(arquivo, linha.toByteArray(), StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        } catch (erro: IOException) {
            relatarFalha("Não foi possível gravar o log da fila de impressão em $arquivo ($erro): $linha")
        }
    }

    /** Um arquivo por dia, com a data em UTC. */
    private fun arquivoDoDia(instante: Instant): Path {
        val data = LocalDate.ofInstant(instante.toJavaInstant(), ZoneOffset.UTC)
        return pasta.resolve("$NOME_DO_LOG-$data$EXTENSAO_DO_LOG")
    }
}
