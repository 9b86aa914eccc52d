/*
 * Immutable value holding a Unidade, a Uuid identifier and a codigo string.
 */
package com.normetra.operador.aparelho

import com.normetra.operador.sincronizacao.Unidade
import kotlin.uuid.Uuid

/**
 * Equality, hashCode and copy are generated from all three fields.
 */
data class AparelhoPronto(
    val unidade: Unidade,
    val aparelhoId: Uuid,
    val codigo: String,
)
