/*
 * Lets this view-model method be passed as a no-argument function value. Invoke repeats the cast
 * and the call each time, so the held receiver must be a DescontoDaSaidaViewModel.
 */
package com.normetra.windows.ui

import com.normetra.operador.desconto.DescontoDaSaidaViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

// Referência ligada a DescontoDaSaidaViewModel.tirarDescontoEscolhido.
internal class TirarDescontoEscolhido(
    receptor: Any?,
) : FunctionReferenceImpl(
    0,
    receptor,
    DescontoDaSaidaViewModel::class.java,
    "tirarDescontoEscolhido",
    "tirarDescontoEscolhido()V",
    0,
),
    Function0<Any?> {
    override fun invoke() {
        (receiver as DescontoDaSaidaViewModel).tirarDescontoEscolhido()
    }
}
