package com.normetra.windows

import com.normetra.operador.mapa.MapaDaUnidade
import com.normetra.operador.mapa.VagaLivre

import kotlinx.coroutines.flow.FlowCollector

/**
 * Coletor que transforma o mapa da unidade na lista de vagas livres para a entrada.
 */
class ColetorDeVagasLivres(
    private val destino: FlowCollector<List<VagaLivre>>
) : FlowCollector<MapaDaUnidade> {
    /**
     * Exactly one list is emitted per map, even when it equals the previous one, because nothing
     * here filters repeats.
     */
    override suspend fun emit(valor: MapaDaUnidade) {
        destino.emit(valor.vagasDaEntrada)
    }
}
