/*
 * Turns the bound view model's estornar into a no-argument Function0 that reports the signature
 * estornar()V.
 */
package com.normetra.windows.ui

import com.normetra.operador.estorno.EstornoViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** Referência ligada a [EstornoViewModel.estornar]. */
internal class EstornoEstornar(viewModel: Any?) : FunctionReferenceImpl(0, viewModel, EstornoViewModel::class.java, "estornar", "estornar()V", 0), Function0<Any?> {
    /**
     * The cast fails at call time if the receiver is not an EstornoViewModel.
     */
    override fun invoke() = (receiver as EstornoViewModel).estornar()
}
