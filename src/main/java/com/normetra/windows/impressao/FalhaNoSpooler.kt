/*
 * Spooler error that keeps the failing step and its code, with both placed in the message.
 */
package com.normetra.windows.impressao

import java.io.IOException

class FalhaNoSpooler(
    val etapa: String,
    val codigo: Int,
    sistema: String = "Windows",
) : IOException("$etapa: erro $codigo do $sistema")
