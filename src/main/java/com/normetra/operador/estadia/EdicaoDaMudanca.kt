/*
 * Holds a change edit's screen state: reason, saving flag, error and completion messages.
 */
package com.normetra.operador.estadia

/**
 * By default nothing is saving, failed or concluded.
 */
internal data class EdicaoDaMudanca(
    val motivo: String,
    val gravando: Boolean = false,
    val erro: String? = null,
    val concluida: String? = null,
)
