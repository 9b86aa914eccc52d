package com.normetra.windows.impressao

import com.normetra.windows.sistema.ComandoDoSistema
import com.normetra.windows.sistema.SaidaDoComando
import com.normetra.windows.sistema.rodar
import java.io.IOException

/** Código usado quando o comando nem chega a rodar. */
private const val CODIGO_SEM_COMANDO = -1

/** Campos lidos na saída de `lpoptions -p`. */
private val ESTADO_DA_FILA = Regex("""(?:^|\s)printer-state=(\d+)""")
/**
 * Each key must follow the start of the text or whitespace, so a longer key that ends in the same
 * name does not match.
 */
private val MOTIVOS_DA_FILA = Regex("""(?:^|\s)printer-state-reasons=(\S+)""")
private val FILA_NAO_ACEITA = Regex("""(?:^|\s)printer-is-accepting-jobs=false""")

/** O estado IPP "stopped". */
private const val IPP_PARADA = 5

private const val MOTIVO_SEM_PAPEL = "media-empty"
private const val MOTIVO_DESLIGADA = "offline"

/**
 * As filas do CUPS, consultadas pelos comandos `lpstat`, `lpoptions` e `lp` por meio de
 * [ComandoDoSistema]. O `lp` recebe o documento como bytes crus.
 *
 * @param sistema o rótulo do sistema levado às falhas e ao estado da fila.
 */
class FilasDoCups(
    private val comando: ComandoDoSistema,
    override val sistema: String,
) : FilasDeImpressao {

    override fun listar(): List<String> {
        val ecoada = try {
            comando.rodar(listOf("lpstat", "-e"))
        } catch (falha: IOException) {
            return emptyList()
        }
        // Both a non-zero exit and an IOException give an empty list, which imprimir reports as
        // SemImpressora rather than Falha.
        return if (ecoada.codigo != 0) {
            emptyList()
        } else {
            ecoada.saida.lines().map { it.trim() }.filter { it.isNotEmpty() }
        }
    }

    override fun estado(nome: String): EstadoDaFila {
        val entrelinhas = rodar("lpoptions", listOf("lpoptions", "-p", nome), ByteArray(0)).saida
        // Output without printer-state is treated as an unknown printer (1801), so imprimir
        // answers SemImpressora.
        return estadoDe(entrelinhas) ?: throw FalhaNoSpooler("lpoptions", ERRO_IMPRESSORA_INEXISTENTE, sistema)
    }

    override fun enviar(nome: String, documento: String, bytes: ByteArray): Int {
        rodar("lp", listOf("lp", "-d", nome, "-t", documento, "-o", "raw"), bytes)
        // lp gives no byte count, so the full size is returned. A rejected job shows up only as a
        // non-zero exit, thrown by rodar.
        return bytes.size
    }

    /** Roda o comando e trata código de saída diferente de zero como falha. */
    private fun rodar(
        etapa: String,
        linha: List<String>,
        entrada: ByteArray,
    ): SaidaDoComando {
        val ecoada = try {
            comando.rodar(linha, entrada)
        } catch (falha: IOException) {
            // -1 marks a command that never ran, kept apart from the exit codes passed on below.
            throw FalhaNoSpooler(etapa, CODIGO_SEM_COMANDO, sistema)
        }
        return if (ecoada.codigo == 0) ecoada else throw FalhaNoSpooler(etapa, ecoada.codigo, sistema)
    }

    /** Lê o estado da fila na saída do `lpoptions`; sem estado, devolve `null`. */
    private fun estadoDe(entrelinhas: String): EstadoDaFila? {
        val estado = ESTADO_DA_FILA.find(entrelinhas) ?: return null
        // Reasons are matched by prefix. For "offline-report,media-empty-warning", both desligada
        // and semPapel are true.
        val motivos = MOTIVOS_DA_FILA.find(entrelinhas)?.groupValues?.get(1)?.split(',').orEmpty()
        // Parada pelo estado IPP ou por não aceitar trabalhos.
        val parada = estado.groupValues[1].toInt() == IPP_PARADA ||
            FILA_NAO_ACEITA.containsMatchIn(entrelinhas)
        return EstadoDaFila.doCups(
            parada = parada,
            semPapel = motivos.any { it.startsWith(MOTIVO_SEM_PAPEL) },
            desligada = motivos.any { it.startsWith(MOTIVO_DESLIGADA) },
            sistema = sistema,
        )
    }
}
