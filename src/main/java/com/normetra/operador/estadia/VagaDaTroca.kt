/*
 * Carries a space's status, accepted categories and occupied flag.
 */
package com.normetra.operador.estadia

internal class VagaDaTroca(
    val status: String?,
    val categoriasAceitas: Set<String>?,
    val ocupada: Boolean,
)
