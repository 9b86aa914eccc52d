package com.normetra.windows.impressao

import com.normetra.windows.sistema.ComandoDoSistema
import com.normetra.windows.sistema.SistemaOperacional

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
