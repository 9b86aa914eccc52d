/*
 * Exposes the view model's preencher as a plain, non-suspending function that passes it a known
 * vehicle.
 */
package com.normetra.windows

import com.normetra.operador.entrada.EscolhasDaEntradaViewModel
import com.normetra.operador.entrada.VeiculoConhecido

/** Referência para usar um veículo conhecido. */
class ReferenciaPreencherVeiculo(
    private val receiver: EscolhasDaEntradaViewModel
) : (VeiculoConhecido) -> Unit {
    override fun invoke(veiculo: VeiculoConhecido) = receiver.preencher(veiculo)
}
