/*
 * A second Function0 bound to novaConsulta. It has the same owner, name and signature as
 * ConsultaNovaConsulta, so the two compare equal for one receiver.
 */
package com.normetra.windows.ui

import com.normetra.operador.consulta.ConsultaViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** Referência ligada a [ConsultaViewModel.novaConsulta]. */
internal class ConsultaNovaConsultaRepetida(viewModel: Any?) :
    FunctionReferenceImpl(0, viewModel, ConsultaViewModel::class.java, "novaConsulta", "novaConsulta()V", 0),
    Function0<Any?> {
    override fun invoke() = (receiver as ConsultaViewModel).novaConsulta()
}
