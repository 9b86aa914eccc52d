package com.normetra.windows

import com.normetra.operador.entrada.EscolhasDaEntradaViewModel

/**
 * Função que dispara o reconhecimento quando a placa é digitada.
 */
class ReconhecerPlacaNaEntrada(
    private val escolhas: EscolhasDaEntradaViewModel
) : suspend (String?) -> Unit {
    /**
     * Every plate received is forwarded at once, with no debounce or filtering here.
     */
    override suspend fun invoke(placa: String?) = escolhas.reconhecerPlaca(placa)
}
