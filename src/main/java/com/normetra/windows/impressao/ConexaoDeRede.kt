/*
 * Opens a writable output stream to a host address and port.
 */
package com.normetra.windows.impressao

import java.io.OutputStream

interface ConexaoDeRede {
    fun abrir(endereco: String, porta: Int): OutputStream
}
