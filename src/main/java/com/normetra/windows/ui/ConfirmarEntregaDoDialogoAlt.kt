/*
 * Binds the same confirmarEntrega target as ConfirmarEntregaDoDialogo, but as its own class,
 * wrapping a FilaViewModel as a no-argument function.
 */
package com.normetra.windows.ui

import com.normetra.operador.fila.FilaViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/** Referência a [FilaViewModel.confirmarEntrega] no diálogo da entrega. */
internal class ConfirmarEntregaDoDialogoAlt(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    FilaViewModel::class.java,
    "confirmarEntrega",
    "confirmarEntrega()V",
    0,
), () -> Any? {
    /**
     * The receiver given at construction must be a FilaViewModel, or this cast throws
     * ClassCastException when the function is invoked.
     */
    override fun invoke() = (receiver as FilaViewModel).confirmarEntrega()
}
