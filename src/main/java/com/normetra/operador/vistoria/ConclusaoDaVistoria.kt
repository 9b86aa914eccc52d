/*
 * Pairs a completion flag with a list of missing positions, which is empty by default.
 */
package com.normetra.operador.vistoria

data class ConclusaoDaVistoria(
    val concluida: Boolean,
    val posicoesFaltantes: List<String> = emptyList(),
)
