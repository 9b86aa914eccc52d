/*
 * Immutable value for one map element, tied to a floor by andarId.
 */
package com.normetra.operador.mapa

data class ElementoLocal(
    val id: String,
    val andarId: String,
    val tipo: TipoDeElemento,
    val rotulo: String?,
    val geometria: Geometria,
)
