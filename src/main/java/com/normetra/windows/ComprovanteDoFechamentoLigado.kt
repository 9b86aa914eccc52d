package com.normetra.windows

import com.normetra.operador.treinamento.ModoTreinamento

/**
 * Informa ao comprovante de fechamento se o modo treinamento está ligado.
 */
internal class ComprovanteDoFechamentoLigado(
    private val modo: ModoTreinamento,
) : () -> Boolean {

    /**
     * Queried on every call; this class keeps no copy of the flag.
     */
    override fun invoke() =
        modo.ligado()
}
