/*
 * Bundles the read-only flag, the user id, two permission flows and the operator's caixas for exit
 * handling.
 */
package com.normetra.operador.saida

import com.normetra.operador.caixa.CaixasDoOperador
import kotlinx.coroutines.flow.Flow

class CondicoesDaSaida(
    val somenteLeitura: Boolean,
    val usuarioId: String,
    val permissaoDeSaida: Flow<Boolean>,
    val permissaoDeCaixa: Flow<Boolean>,
    val caixas: CaixasDoOperador,
)
