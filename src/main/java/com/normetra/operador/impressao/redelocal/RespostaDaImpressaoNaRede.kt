/*
 * Converts a print result to a JSON reply and back, with the boolean carried as the text
 * "impresso" or "falhou".
 */
package com.normetra.operador.impressao.redelocal

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Conta o resultado da impressão àquele que mandou o pedido. */
data class RespostaDaImpressaoNaRede(
    val pedidoId: String,
    val impresso: Boolean,
    /** Só vem preenchido quando há o que explicar. */
    val motivo: String? = null,
) {
    fun paraJson(): String =
        buildJsonObject {
            put("pedido_id", pedidoId)
            put("resultado", if (impresso) "impresso" else "falhou")
            // A null motivo is still written, as a JSON null, not left out.
            put("motivo", motivo)
        }.toString()

    companion object {
        fun deJson(texto: String): RespostaDaImpressaoNaRede? = lerJson(texto) {
            val resultado = it.texto("resultado")
            // Any other text fails this require, so an unknown result is never read as a failed
            // print.
            require(resultado == "impresso" || resultado == "falhou")
            RespostaDaImpressaoNaRede(
                pedidoId = it.texto("pedido_id"),
                impresso = resultado == "impresso",
                motivo = it.textoOuNulo("motivo"),
            )
        }
    }
}
