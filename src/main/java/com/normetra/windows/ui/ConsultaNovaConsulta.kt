/*
 * Exposes novaConsulta of the bound view model as a no-argument Function0 that records its name
 * and JVM signature.
 */
package com.normetra.windows.ui

import com.normetra.operador.consulta.ConsultaViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** Referência ligada a [ConsultaViewModel.novaConsulta]. */
internal class ConsultaNovaConsulta(viewModel: Any?) : FunctionReferenceImpl(0, viewModel, ConsultaViewModel::class.java, "novaConsulta", "novaConsulta()V", 0), Function0<Any?> {
    /**
     * The descriptor ()V means the call returns Unit.
     */
    override fun invoke() = (receiver as ConsultaViewModel).novaConsulta()
}
