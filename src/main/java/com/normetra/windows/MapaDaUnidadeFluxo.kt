package com.normetra.windows

import com.normetra.operador.mapa.EstruturaDoMapa
import com.normetra.operador.mapa.MapaDaUnidade
import com.normetra.operador.mapa.MontagemDoMapa
import com.normetra.operador.navegacao.Tela

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Monta o mapa da unidade a cada nova estrutura, com o horário da tela e o relógio do operador. */
class MapaDaUnidadeFluxo(
    private val flow: Flow<EstruturaDoMapa>,
    private val operador: MontagemDoOperador,
    private val tela: Tela.Operacional,
) : Flow<MapaDaUnidade> {
    override suspend fun collect(
        collector: FlowCollector<MapaDaUnidade>,
    ) {
        // horario(tela) and agora are re-read for every structure rather than captured once.
        // montar always receives 0 as its second argument.
        flow.collect { estrutura ->
            collector.emit(MontagemDoMapa(operador.horario(tela), operador.agora).montar(estrutura, 0))
        }
    }
}
