/*
 * A zero-arity reference to tirarManual on the held receiver, where invoke casts it to
 * DescontoDaSaidaViewModel and throws for null or another type.
 */
package com.normetra.windows.ui

import com.normetra.operador.desconto.DescontoDaSaidaViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class TirarManual(
    receptor: Any?,
) : FunctionReferenceImpl(
    0,
    receptor,
    DescontoDaSaidaViewModel::class.java,
    "tirarManual",
    "tirarManual()V",
    0,
),
    Function0<Any?> {
    override fun invoke() {
        (receiver as DescontoDaSaidaViewModel).tirarManual()
    }
}
