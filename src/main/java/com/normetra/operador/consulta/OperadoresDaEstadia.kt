package com.normetra.operador.consulta

/**
 * Os operadores que registraram a entrada e a saída desta estadia. Os dois nomes podem faltar.
 */
data class OperadoresDaEstadia(
    val entradaPor: String?,
    val saidaPor: String?,
)
