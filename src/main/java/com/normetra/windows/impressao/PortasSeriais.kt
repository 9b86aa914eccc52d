/*
 * Serial ports are reached through two operations, listing them and opening one by name as an
 * output stream. doSistema chooses the implementation from the operating-system name, and only
 * Windows uses the instance passed in.
 */
package com.normetra.windows.impressao

import com.normetra.windows.sistema.SistemaOperacional
import java.io.OutputStream

interface PortasSeriais {

    fun listar(): List<PortaSerial>

    fun abrir(nome: String): OutputStream

    companion object {
        /**
         * OUTRO resolves to SemPortas, which lists nothing and throws when asked to open a port.
         */
        fun doSistema(nomeDoSistema: String, portasDoWindows: PortasSeriais): PortasSeriais =
            when (SistemaOperacional.de(nomeDoSistema)) {
                SistemaOperacional.WINDOWS -> portasDoWindows
                SistemaOperacional.MACOS -> PortasDoDispositivo.doMac()
                SistemaOperacional.LINUX -> PortasDoDispositivo.doLinux()
                SistemaOperacional.OUTRO -> SemPortas
            }
    }
}
