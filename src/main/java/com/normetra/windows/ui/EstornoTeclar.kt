/*
 * Wraps teclar as a one-argument Function1 over Char, which matches arity 1 and the descriptor
 * teclar(C)V.
 */
package com.normetra.windows.ui

import com.normetra.operador.estorno.EstornoViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/** Referência ligada a [EstornoViewModel.teclar]. */
internal class EstornoTeclar(viewModel: Any?) : FunctionReferenceImpl(1, viewModel, EstornoViewModel::class.java, "teclar", "teclar(C)V", 0), Function1<Char, Any?> {
    /**
     * tecla is passed unchanged to the bound view model.
     */
    override fun invoke(tecla: Char) = (receiver as EstornoViewModel).teclar(tecla)
}
