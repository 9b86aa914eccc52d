/*
 * Serial ports for systems without them: the list is empty, and opening any name throws
 * IOException.
 */
package com.normetra.windows.impressao

import java.io.IOException
import java.io.OutputStream

internal object SemPortas : PortasSeriais {
    override fun listar(): List<PortaSerial> = emptyList()

    override fun abrir(nome: String): OutputStream = throw IOException("sem portas seriais neste sistema")
}
