/*
 * Exposes a HistoricoDoVeiculo as a suspending function of plate and unit id that returns the
 * history to show.
 */
package com.normetra.windows

import com.normetra.operador.consulta.HistoricoDoVeiculo
import com.normetra.operador.consulta.HistoricoNaTela

/** Referência para a busca do histórico. */
class ReferenciaBuscaHistorico(
    private val receiver: HistoricoDoVeiculo
) : suspend (String, String) -> HistoricoNaTela {
    /**
     * Both parameters are strings, so the order is plate first, then unit id, exactly as forwarded
     * to buscar.
     */
    override suspend fun invoke(placa: String, unidadeId: String): HistoricoNaTela = receiver.buscar(placa, unidadeId)
}
