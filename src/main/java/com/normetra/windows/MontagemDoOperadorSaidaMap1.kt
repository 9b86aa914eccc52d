/*
 * Maps a flow of values into Booleans for the exit screen, each becoming true only if it is true
 * and the session's operator isn't read-only.
 */
package com.normetra.windows

import com.normetra.operador.navegacao.Tela

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MontagemDoOperadorSaidaMap1(
    private val origem: Flow<Any?>,
    private val tela: Tela.Saida,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect restarts the source, and a non-Boolean value makes the cast in the wrapping
        // collector throw.
        origem.collect(MontagemDoOperadorSaidaMap2<Any>(collector, tela))
    }
}
