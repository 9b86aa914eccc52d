package com.normetra.windows

import com.normetra.operador.patio.EstadoDaNovaEntrada

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Fluxo que entrega juntas a vaga sugerida e se ela é da reserva.
 */
class FluxoDeParesDaVaga(
    private val fluxo: Flow<EstadoDaNovaEntrada>
) : Flow<Pair<String?, Boolean>> {
    /**
     * Each collect wraps its own collector, so exactly one pair is emitted per upstream state.
     */
    override suspend fun collect(collector: FlowCollector<Pair<String?, Boolean>>) {
        fluxo.collect(ColetorDeParesDaVaga(collector))
    }
}
