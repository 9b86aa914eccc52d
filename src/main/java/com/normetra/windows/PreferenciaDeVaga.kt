package com.normetra.windows

import com.normetra.operador.entrada.EscolhasDaEntradaViewModel

/**
 * Função que repassa a vaga sugerida, e se ela é da reserva, às escolhas da entrada.
 */
class PreferenciaDeVaga(
    private val escolhas: EscolhasDaEntradaViewModel
) : suspend (Pair<String?, Boolean>) -> Unit {
    /**
     * first is the suggested spot and second is the reserve flag, the order ColetorDeParesDaVaga
     * builds.
     */
    override suspend fun invoke(par: Pair<String?, Boolean>) =
        escolhas.preferirVaga(par.first, par.second)
}
