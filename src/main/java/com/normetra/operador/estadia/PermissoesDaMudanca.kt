package com.normetra.operador.estadia

import kotlinx.coroutines.flow.Flow

/** O que este operador pode fazer, reativo, e se está somente em leitura. */
class PermissoesDaMudanca(
    val cancelar: Flow<Boolean>,
    val reabrir: Flow<Boolean>,
    val marcarEvasao: Flow<Boolean>,
    val somenteLeitura: Boolean,
)
