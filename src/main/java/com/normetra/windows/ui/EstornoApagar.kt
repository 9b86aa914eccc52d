/*
 * Binds EstornoViewModel.apagar to a receiver as a Function0, and arity 0 in the constructor
 * matches its empty parameter list.
 */
package com.normetra.windows.ui

import com.normetra.operador.estorno.EstornoViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** Referência ligada a [EstornoViewModel.apagar]. */
internal class EstornoApagar(viewModel: Any?) : FunctionReferenceImpl(0, viewModel, EstornoViewModel::class.java, "apagar", "apagar()V", 0), Function0<Any?> {
    override fun invoke() = (receiver as EstornoViewModel).apagar()
}
