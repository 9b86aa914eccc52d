package com.normetra.windows

import com.normetra.sync.EstadoDaConexao
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

/**
 * Deriva, do estado subjacente, se a vistoria atual está sem acesso ao servidor.
 *
 * @property upstream O estado da conexão ao serviço.
 */
class VistoriaOfflineFlow(
    private val upstream: Flow<EstadoDaConexao>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each upstream state maps to its own Boolean, so repeated non-offline states emit false
        // again; nothing here drops repeated values.
        upstream.map { it is EstadoDaConexao.Offline }.collect(collector)
    }
}
