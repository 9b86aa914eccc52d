/*
 * Binds a receiver to aplicarVoucher as a zero-arity reference, with that name and JVM signature
 * given to FunctionReferenceImpl, so each invoke forwards one call.
 */
package com.normetra.windows.ui

import com.normetra.operador.desconto.DescontoDaSaidaViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AplicarVoucherAlternativo(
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
