/*
 * Exposes the plate lookup of ReconhecimentoDoVeiculo as a plain, non-suspending function that
 * returns the Flow from porPlaca, whose values are nullable.
 */
package com.normetra.windows

import com.normetra.operador.entrada.ReconhecimentoDoVeiculo
import com.normetra.operador.entrada.VeiculoConhecido

import kotlinx.coroutines.flow.Flow

/** Referência para buscar um veículo pela placa. */
class ReferenciaPorPlaca(
    private val receiver: ReconhecimentoDoVeiculo
) : (String) -> Flow<VeiculoConhecido?> {
    override fun invoke(placa: String): Flow<VeiculoConhecido?> = receiver.porPlaca(placa)
}
