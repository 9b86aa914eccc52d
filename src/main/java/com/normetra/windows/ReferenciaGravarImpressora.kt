/*
 * Exposes an ImpressoraDoComputadorNoBanco as a suspending function that stores the chosen
 * printer, forwarding each call straight to gravar.
 */
package com.normetra.windows

import com.normetra.operador.impressao.ImpressoraConhecida
import com.normetra.operador.impressao.ImpressoraDoComputadorNoBanco

/** Referência para guardar a impressora escolhida. */
class ReferenciaGravarImpressora(
    private val receiver: ImpressoraDoComputadorNoBanco
) : suspend (ImpressoraConhecida) -> Unit {
    override suspend fun invoke(impressora: ImpressoraConhecida) = receiver.gravar(impressora)
}
