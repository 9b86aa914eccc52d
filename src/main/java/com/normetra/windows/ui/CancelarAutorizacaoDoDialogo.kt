/*
 * Wraps a bound FilaViewModel as a no-argument function that calls cancelarAutorizacao, passing
 * that method's name and JVM signature to the reference base class.
 */
package com.normetra.windows.ui

import com.normetra.operador.fila.FilaViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/** Referência a [FilaViewModel.cancelarAutorizacao] no diálogo da entrega. */
internal class CancelarAutorizacaoDoDialogo(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    FilaViewModel::class.java,
    "cancelarAutorizacao",
    "cancelarAutorizacao()V",
    0,
), () -> Any? {
    /**
     * The cast runs on each call, so a receiver that is not a FilaViewModel fails only when
     * invoked, not when the reference is built.
     */
    override fun invoke() = (receiver as FilaViewModel).cancelarAutorizacao()
}
