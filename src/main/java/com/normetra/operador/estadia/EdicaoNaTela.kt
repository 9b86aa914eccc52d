/*
 * Carries an edit's on-screen state: saving flag, error text, completion text.
 */
package com.normetra.operador.estadia

/**
 * Defaults give the idle state: not saving, with no error or completion.
 */
internal data class EdicaoNaTela(
    val gravando: Boolean = false,
    val erro: String? = null,
    val concluida: String? = null,
)
