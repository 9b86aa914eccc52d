/*
 * Wraps a bound FilaViewModel as a no-argument function that calls fecharEntrega, passing that
 * method's name and JVM signature to the reference base class.
 */
package com.normetra.windows.ui

import com.normetra.operador.fila.FilaViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/** Referência a [FilaViewModel.fecharEntrega] no diálogo da entrega. */
internal class FecharEntregaDoDialogo(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    FilaViewModel::class.java,
    "fecharEntrega",
    "fecharEntrega()V",
    0,
), () -> Any? {
    /**
     * The receiver given at construction must be a FilaViewModel, or this cast throws
     * ClassCastException when the function is invoked.
     */
    override fun invoke() = (receiver as FilaViewModel).fecharEntrega()
}
