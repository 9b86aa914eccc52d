/*
 * Writes each string it receives to the given print stream, one `println` per call.
 */
package com.normetra.windows

import java.io.PrintStream

internal class MontagemDoOperadorRegistroDaFila1(
    private val saida: PrintStream,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        saida.println(p1)
    }
}
