/*
 * JNA binding to the Windows spooler functions used for raw printing. A job goes open, start
 * document, start page, write, end page, end document, close, and each Boolean call returns false
 * on failure.
 */
package com.normetra.windows.impressao

import com.normetra.windows.MontagemForaDaCobertura
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary

@MontagemForaDaCobertura
internal interface SpoolerCru : StdCallLibrary {

    fun OpenPrinter(nome: String, impressora: WinNT.HANDLEByReference, padrao: Pointer?): Boolean

    /** Retorna o identificador do trabalho; zero é falha. */
    fun StartDocPrinter(impressora: WinNT.HANDLE, nivel: Int, documento: DocInfo1): Int

    fun StartPagePrinter(impressora: WinNT.HANDLE): Boolean

    /**
     * tamanho is how many bytes of the array to send; escritos receives how many the spooler
     * actually wrote.
     */
    fun WritePrinter(impressora: WinNT.HANDLE, bytes: ByteArray, tamanho: Int, escritos: IntByReference): Boolean

    fun EndPagePrinter(impressora: WinNT.HANDLE): Boolean

    fun EndDocPrinter(impressora: WinNT.HANDLE): Boolean

    fun ClosePrinter(impressora: WinNT.HANDLE): Boolean
}
