/*
 * Binds estornar the same way EstornoEstornar does. Both share owner, name, signature and flags,
 * so the two references are equal for the same receiver.
 */
package com.normetra.windows.ui

import com.normetra.operador.estorno.EstornoViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** Referência ligada a [EstornoViewModel.estornar]. */
internal class EstornoEstornarRepetido(viewModel: Any?) :
    FunctionReferenceImpl(0, viewModel, EstornoViewModel::class.java, "estornar", "estornar()V", 0),
    Function0<Any?> {
    override fun invoke() = (receiver as EstornoViewModel).estornar()
}
