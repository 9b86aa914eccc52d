/*
 * Sends raw bytes to Windows print queues and reads queue names and states through the spooler via
 * JNA. To send, enviar opens the printer, then documento starts a document and a page, writes the
 * bytes and ends the page. EndDocPrinter and ClosePrinter run in finally blocks, so they still run
 * when a later step throws. exigir turns any false result into a FalhaNoSpooler carrying the step
 * name and the last Win32 error.
 */
package com.normetra.windows.impressao

import com.normetra.windows.MontagemForaDaCobertura
import com.normetra.windows.sistema.SistemaOperacional
import com.sun.jna.Native
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinspoolUtil
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.W32APIOptions

/** O nível da estrutura `DOC_INFO_1`. */
private const val NIVEL_DO_DOC_INFO_1 = 1

/** O tipo de dados `RAW`: os bytes vão à impressora sem filtro. */
private const val TIPO_DE_DADOS_CRU = "RAW"

/**
 * As filas do Windows, pelo spooler (`winspool.drv`) via JNA. O documento é aberto com
 * `StartDocPrinter`, escrito numa página entre `StartPagePrinter` e `EndPagePrinter`, e
 * sempre fechado com `EndDocPrinter` e `ClosePrinter`.
 */
@MontagemForaDaCobertura
object FilasDoWindows : FilasDeImpressao {
    override val sistema: String = SistemaOperacional.WINDOWS.rotulo

    /**
     * Loaded on first use, and only enviar and documento use it, so listing and reading a queue's
     * state never load it.
     */
    private val spooler: SpoolerCru by lazy {
        Native.load("winspool.drv", SpoolerCru::class.java, W32APIOptions.DEFAULT_OPTIONS)
    }

    override fun listar(): List<String> =
        WinspoolUtil.getPrinterInfo4().mapNotNull { it.pPrinterName }

    override fun estado(nome: String): EstadoDaFila =
        try {
            val info = WinspoolUtil.getPrinterInfo2(nome)
            EstadoDaFila(status = info.Status, atributos = info.Attributes)
        } catch (erro: Win32Exception) {
            throw FalhaNoSpooler("GetPrinter", erro.errorCode)
        }

    override fun enviar(nome: String, documento: String, bytes: ByteArray): Int {
        val impressora = WinNT.HANDLEByReference()
        // A failed OpenPrinter throws before the try, so ClosePrinter is not called on a handle
        // that was never set.
        exigir("OpenPrinter") { spooler.OpenPrinter(nome, impressora, null) }
        try {
            return documento(impressora.value, documento, bytes)
        } finally {
            spooler.ClosePrinter(impressora.value)
        }
    }

    private fun documento(impressora: WinNT.HANDLE, documento: String, bytes: ByteArray): Int {
        val docInfo = DocInfo1(documento)
        // StartDocPrinter returns the job id, and zero means failure, hence the comparison.
        exigir("StartDocPrinter") {
            spooler.StartDocPrinter(
                impressora,
                NIVEL_DO_DOC_INFO_1,
                docInfo,
            ) != 0
        }
        try {
            exigir("StartPagePrinter") { spooler.StartPagePrinter(impressora) }
            val escritos = IntByReference()
            exigir("WritePrinter") { spooler.WritePrinter(impressora, bytes, bytes.size, escritos) }
            exigir("EndPagePrinter") { spooler.EndPagePrinter(impressora) }
            // This is the count the spooler reports as written, which can be less than bytes.size.
            return escritos.value
        } finally {
            spooler.EndDocPrinter(impressora)
        }
    }

    private fun exigir(etapa: String, chamada: () -> Boolean) {
        // The last error is read right after the failed call, so no other native call may come in
        // between.
        if (!chamada()) throw FalhaNoSpooler(etapa, Native.getLastError())
    }
}
