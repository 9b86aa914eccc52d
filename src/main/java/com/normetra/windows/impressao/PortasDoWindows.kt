package com.normetra.windows.impressao

import com.normetra.windows.MontagemForaDaCobertura
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.io.FileOutputStream
import java.io.OutputStream

// Onde o windows passa a relação das portas e quais dispositivos as usam.
private const val CHAVE_DAS_PORTAS = "HARDWARE\\DEVICEMAP\\SERIALCOMM"

// Prefixo do espaço de nomes de dispositivos do windows.
private const val PREFIXO_DO_DISPOSITIVO = """\\.\"""

/**
 * As portas seriais do Windows, lidas do registro.
 *
 * No Windows, a porta é aberta como um arquivo.
 */
@MontagemForaDaCobertura
object PortasDoWindows : PortasSeriais {

    /**
     * With no serial ports registered the key may be absent, which gives an empty list.
     */
    override fun listar(): List<PortaSerial> =
        if (Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, CHAVE_DAS_PORTAS))
            PortaSerial.doRegistro(
                Advapi32Util.registryGetValues(WinReg.HKEY_LOCAL_MACHINE, CHAVE_DAS_PORTAS)
            )
        else
            emptyList()

    /**
     * "COM4" becomes \\.\COM4; the device-namespace prefix lets ports above COM9 be opened as
     * files.
     */
    override fun abrir(nome: String): OutputStream = FileOutputStream(PREFIXO_DO_DISPOSITIVO + nome)
}
