/*
 * Holds a floor's id, name, level number and optional `Planta`.
 */
package com.normetra.operador.mapa

data class AndarLocal(
    val id: String,
    val nome: String,
    val nivel: Int,
    val planta: Planta? = null,
)
