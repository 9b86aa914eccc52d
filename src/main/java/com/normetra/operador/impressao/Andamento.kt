package com.normetra.operador.impressao

/**
 * O estado de uma gravação: se ainda está gravando e o erro, se houve um.
 */
internal data class Andamento(
    val gravando: Boolean = false,
    val erro: String? = null,
)
