/*
 * Wraps a receiver as a one-argument String function whose invoke casts it to
 * DescontoDaSaidaViewModel and passes the text to digitarVoucher, throwing on any other receiver.
 */
package com.normetra.windows.ui

import com.normetra.operador.desconto.DescontoDaSaidaViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DigitarVoucher(
    receptor: Any?,
) : FunctionReferenceImpl(
    1,
    receptor,
    DescontoDaSaidaViewModel::class.java,
    "digitarVoucher",
    "digitarVoucher(Ljava/lang/String;)V",
    0,
),
    Function1<String, Any?> {
    override fun invoke(voucher: String) {
        (receiver as DescontoDaSaidaViewModel).digitarVoucher(voucher)
    }
}
