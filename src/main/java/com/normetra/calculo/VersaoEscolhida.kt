/*
 * Result of versaoDaEstadia: the winning version's id, and true when its vigenciaInicio is
 * strictly after the entry instant.
 */
package com.normetra.calculo

data class VersaoEscolhida(
    val versaoId: String,
    val posteriorAEntrada: Boolean,
)
