package com.normetra.windows

import com.normetra.operador.treinamento.ModoTreinamento

/**
 * Informa às conferências se o modo treinamento está ligado.
 */
internal class ConferenciasLigado(
    private val modo: ModoTreinamento,
) : () -> Boolean {

    /**
     * Queried on every call; this class keeps no copy of the flag.
     */
    override fun invoke() =
        modo.ligado()
}
