/*
 * Printer queues for systems that cannot list them. Listing returns empty, and status or sending
 * throws FalhaNoSpooler naming GetPrinter or OpenPrinter.
 */
package com.normetra.windows.impressao

import com.normetra.windows.sistema.SistemaOperacional

internal object SemFilas : FilasDeImpressao {
    override val sistema: String = SistemaOperacional.OUTRO.rotulo

    override fun listar(): List<String> = emptyList()

    override fun estado(nome: String): Nothing = throw FalhaNoSpooler("GetPrinter", 1801)

    override fun enviar(nome: String, documento: String, bytes: ByteArray): Nothing =
        throw FalhaNoSpooler("OpenPrinter", 1801)
}
