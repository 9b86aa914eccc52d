/*
 * Wraps a bound FilaViewModel as a no-argument function that calls dispensarMensagem, passing that
 * method's name and JVM signature to the reference base class.
 */
package com.normetra.windows.ui

import com.normetra.operador.fila.FilaViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/** Referência a [FilaViewModel.dispensarMensagem] na tela da fila. */
internal class DispensarMensagemDaTela(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    FilaViewModel::class.java,
    "dispensarMensagem",
    "dispensarMensagem()V",
    0,
), () -> Any? {
    /**
     * The receiver given at construction must be a FilaViewModel, or this cast throws
     * ClassCastException when the function is invoked.
     */
    override fun invoke() = (receiver as FilaViewModel).dispensarMensagem()
}
