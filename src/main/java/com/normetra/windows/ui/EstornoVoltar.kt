/*
 * Binds the view model's voltar to a no-argument Function0 whose metadata names voltar with the
 * descriptor voltar()V.
 */
package com.normetra.windows.ui

import com.normetra.operador.estorno.EstornoViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** Referência ligada a [EstornoViewModel.voltar]. */
internal class EstornoVoltar(viewModel: Any?) : FunctionReferenceImpl(0, viewModel, EstornoViewModel::class.java, "voltar", "voltar()V", 0), Function0<Any?> {
    override fun invoke() = (receiver as EstornoViewModel).voltar()
}
