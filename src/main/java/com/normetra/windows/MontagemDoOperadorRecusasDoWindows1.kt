/*
 * Supplies the session's network value as a string, with null replaced by an empty string.
 */
package com.normetra.windows

internal class MontagemDoOperadorRecusasDoWindows1(
    private val montagem: MontagemDoOperador,
) : () -> String {
    override fun invoke(): String =
        montagem.redeDaSessao().orEmpty()
}
