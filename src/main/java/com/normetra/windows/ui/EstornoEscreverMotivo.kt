package com.normetra.windows.ui

import com.normetra.operador.estorno.EstornoViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/** Referência ligada a [EstornoViewModel.escreverMotivo]. */
internal class EstornoEscreverMotivo(viewModel: Any?) : FunctionReferenceImpl(1, viewModel, EstornoViewModel::class.java, "escreverMotivo", "escreverMotivo(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    /**
     * motivo is passed through unchanged. The descriptor's Ljava/lang/String; matches the String
     * parameter of Function1<String, Any?>.
     */
    override fun invoke(motivo: String) = (receiver as EstornoViewModel).escreverMotivo(motivo)
}
