/*
 * Receipt permissions: client saving arrives as a flow, while read-only mode is fixed.
 */
package com.normetra.operador.recibo

import kotlinx.coroutines.flow.Flow

class PermissoesDoRecibo(
    val gravarCliente: Flow<Boolean>,
    val somenteLeitura: Boolean,
)
