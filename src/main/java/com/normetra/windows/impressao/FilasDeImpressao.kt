package com.normetra.windows.impressao

import com.normetra.windows.sistema.ComandoDoSistema
import com.normetra.windows.sistema.SistemaOperacional
import com.normetra.operador.impressao.ResultadoDaImpressao

interface FilasDeImpressao {
    val sistema: String

    fun listar(): List<String>

    fun estado(nome: String): EstadoDaFila

    fun enviar(nome: String, documento: String, bytes: ByteArray): Int

    companion object {
        /**
         * The system label is passed on so CUPS messages name macOS or Linux. Unknown systems get
         * SemFilas.
         */
        fun doSistema(
            nomeDoSistema: String,
            filasDoWindows: FilasDeImpressao,
            comando: ComandoDoSistema,
        ): FilasDeImpressao =
            when (val sistema = SistemaOperacional.de(nomeDoSistema)) {
                SistemaOperacional.WINDOWS -> filasDoWindows
                SistemaOperacional.MACOS, SistemaOperacional.LINUX -> FilasDoCups(comando, sistema.rotulo)
                SistemaOperacional.OUTRO -> SemFilas
            }
    }
}

/** O spooler não conhece a impressora pedida. */
const val ERRO_IMPRESSORA_INEXISTENTE = 1801

/**
 * Manda o documento ao spooler e diz o que o sistema permitiu. Antes do envio confere o
 * [EstadoDaFila.impedimento]: com a fila impedida, nada é enviado.
 */
fun FilasDeImpressao.imprimir(nome: String, documento: String, bytes: ByteArray): ResultadoDaImpressao =
    if (nome !in listar()) {
        // A name missing from listar() is reported as SemImpressora without asking the spooler. An
        // empty list, as the CUPS listing returns when the command fails, makes every name
        // missing.
        ResultadoDaImpressao.SemImpressora
    } else try {
        // The impediment is checked first, so a blocked queue never receives bytes. A
        // FalhaNoSpooler thrown by estado() is handled by the catch below, just like one thrown by
        // enviar().
        estado(nome).impedimento() ?: enviar(nome, documento, bytes).enviados(tamanho = bytes.size)
    } catch (falha: FalhaNoSpooler) {
        when (falha.codigo) {
            // O spooler não conhece a impressora.
            ERRO_IMPRESSORA_INEXISTENTE -> ResultadoDaImpressao.SemImpressora
            else -> ResultadoDaImpressao.Falha(falha.message)
        }
    }

/**
 * A partial write counts as a failure: 512 accepted of 1024 gives Falha. An empty document with 0
 * accepted counts as Impresso.
 */
private fun Int.enviados(tamanho: Int): ResultadoDaImpressao =
    if (this == tamanho) {
        ResultadoDaImpressao.Impresso
    } else {
        ResultadoDaImpressao.Falha("o spooler aceitou $this de $tamanho bytes")
    }
