/*
 * Wraps a receiver as a no-argument function whose invoke casts it to DescontoDaSaidaViewModel and
 * calls aplicarVoucher, so any other receiver makes the cast throw.
 */
package com.normetra.windows.ui

import com.normetra.operador.desconto.DescontoDaSaidaViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AplicarVoucher(
    receptor: Any?,
) : FunctionReferenceImpl(
    0,
    receptor,
    DescontoDaSaidaViewModel::class.java,
    "aplicarVoucher",
    "aplicarVoucher()V",
    0,
),
    Function0<Any?> {
    override fun invoke() {
        (receiver as DescontoDaSaidaViewModel).aplicarVoucher()
    }
}
