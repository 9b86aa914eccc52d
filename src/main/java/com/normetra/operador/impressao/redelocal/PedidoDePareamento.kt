/*
 * Pairing request sent by the phone, with its id and name, written to and read from JSON object
 * text.
 */
package com.normetra.operador.impressao.redelocal

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Pedido de pareamento do celular: o id e o nome dele.
 */
data class PedidoDePareamento(
    val celularId: String,
    val celularNome: String,
) {
    fun paraJson(): String = buildJsonObject {
        put("celular_id", celularId)
        put("celular_nome", celularNome)
    }.toString()

    companion object {
        // Null when the text is not a JSON object, or either key is missing or not a string.
        fun deJson(texto: String): PedidoDePareamento? = lerJson(texto) {
            PedidoDePareamento(celularId = it.texto("celular_id"), celularNome = it.texto("celular_nome"))
        }
    }
}
