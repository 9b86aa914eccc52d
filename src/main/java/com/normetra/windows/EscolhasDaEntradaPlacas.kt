package com.normetra.windows

import com.normetra.operador.patio.EstadoDaNovaEntrada

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Repassa apenas a placa digitada no teclado de cada estado da nova entrada.
 */
class EscolhasDaEntradaPlacas(
    private val flow: Flow<EstadoDaNovaEntrada>,
) : Flow<String?> {

    /**
     * Every state emits its plate, even when unchanged from the previous one; duplicates are not
     * filtered.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect { estado -> collector.emit(estado.teclado.placa) }
    }
}
