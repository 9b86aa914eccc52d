/*
 * Wraps the bound receiver's lerQR as a no-argument Function0 that records its name and signature.
 */
package com.normetra.windows.ui

import com.normetra.operador.consulta.ConsultaViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** Referência ligada a [ConsultaViewModel.lerQR]. */
internal class ConsultaLerQr(viewModel: Any?) : FunctionReferenceImpl(0, viewModel, ConsultaViewModel::class.java, "lerQR", "lerQR()V", 0), Function0<Any?> {
    /**
     * The receiver is cast on each call, so a receiver that is not a ConsultaViewModel fails here.
     */
    override fun invoke() = (receiver as ConsultaViewModel).lerQR()
}
