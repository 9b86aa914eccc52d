package com.normetra.sync

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Uma operação do lote como o servidor disse que foi.
 */
internal class ResultadoDaOperacao(
    val clientOpId: String,
    val status: StatusDaOperacao,
    val motivo: String?,
) {
    companion object {
        /**
         * A missing or non-primitive "client_op_id" or "status" makes getValue or jsonPrimitive
         * throw. An unknown status throws RespostaInvalida.
         */
        fun de(json: JsonObject): ResultadoDaOperacao {
            // The status text must match a valor exactly, including case.
            val status = json.getValue("status").jsonPrimitive.content
            return ResultadoDaOperacao(
                clientOpId = json.getValue("client_op_id").jsonPrimitive.content,
                status =
                    StatusDaOperacao.entries.find { it.valor == status }
                        ?: throw RespostaInvalida("status desconhecido: $status"),
                // Um "motivo" que não seja primitivo é tratado como ausente.
                motivo = (json["motivo"] as? JsonPrimitive)?.contentOrNull,
            )
        }
    }
}
