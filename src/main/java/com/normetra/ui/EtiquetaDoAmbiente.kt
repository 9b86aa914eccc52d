package com.normetra.ui

import androidx.compose.ui.graphics.Color

/**
 * Rótulo do ambiente (DEV/QA/SAND/PROD) com a cor de fundo da etiqueta. `?` significa projeto desconhecido.
 */
data class EtiquetaDoAmbiente private constructor(
    val rotulo: String,
    val fundo: Color,
) {
    /** Rótulo seguido da versão, quando houver uma. */
    fun texto(versao: String): String {
        // A blank or whitespace-only version gives the bare label; otherwise "QA" with " 1.2 "
        // gives "QA - 1.2".
        val limpa = versao.trim()
        return if (limpa.isEmpty()) rotulo else rotulo + SEPARADOR_DA_VERSAO + limpa
    }

    companion object {
        val textoDaEtiqueta = Color.White

        private val preto = Color(0xFF000000)
        private const val SEPARADOR_DA_VERSAO = " - "
        private const val SEM_PROJETO = "?"

        /**
         * Keys must match the project id exactly.
         */
        private val porProjeto: Map<String, EtiquetaDoAmbiente> = mapOf(
            "normetra-dev" to EtiquetaDoAmbiente(rotulo = "DEV", fundo = Color(0xFF1B5E20)),
            "normetra-qa" to EtiquetaDoAmbiente(rotulo = "QA", fundo = Color(0xFFB34700)),
            "normetra-sandbox" to EtiquetaDoAmbiente(rotulo = "SAND", fundo = Color(0xFF0D47A1)),
            "normetra" to EtiquetaDoAmbiente(rotulo = "PROD", fundo = preto),
        )

        /**
         * Unknown ids become their own label, uppercased, on black; for example "normetra-x" shows
         * "NORMETRA-X", and an empty id shows "?".
         */
        fun doProjeto(projectId: String): EtiquetaDoAmbiente =
            porProjeto[projectId]
                ?: EtiquetaDoAmbiente(rotulo = projectId.ifEmpty { SEM_PROJETO }.uppercase(), fundo = preto)
    }
}
