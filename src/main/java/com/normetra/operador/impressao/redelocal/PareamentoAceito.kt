/*
 * Pairing acceptance from the Windows side: its id and name, written to and read from JSON object
 * text.
 */
package com.normetra.operador.impressao.redelocal

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Resposta do Windows que aceitou o pareamento. */
data class PareamentoAceito(
    val windowsId: String,
    val windowsNome: String,
) {
    fun paraJson(): String = buildJsonObject {
        put("windows_id", windowsId)
        put("windows_nome", windowsNome)
    }.toString()

    companion object {
        // Null when the text is not a JSON object, or a key is missing or not a string.
        fun deJson(texto: String): PareamentoAceito? = lerJson(texto) {
            PareamentoAceito(windowsId = it.texto("windows_id"), windowsNome = it.texto("windows_nome"))
        }
    }
}
