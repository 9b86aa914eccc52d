package com.normetra.windows

import com.normetra.operador.mapa.MapaDaUnidade
import com.normetra.operador.mapa.VagaLivre

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Mapa da unidade reduzido a um fluxo das vagas livres. */
class VagasLivresFluxo(
    private val fluxo: Flow<MapaDaUnidade>
) : Flow<List<VagaLivre>> {
    /**
     * The flow is cold, so each collect starts a fresh collection of the map flow, emitting one
     * list per map.
     */
    override suspend fun collect(collector: FlowCollector<List<VagaLivre>>) {
        fluxo.collect(ColetorDeVagasLivres(collector))
    }
}
