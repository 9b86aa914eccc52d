package com.normetra.sync

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * A resposta da API: o status e o corpo.
 */
class RespostaDaApi(val status: Int, val corpo: String) {

    /** O campo `erro` do corpo em JSON, ou `null` se o corpo não tinha esse formato. */
    val erro: String?
        get() = runCatching {
            // A body that is not a JSON object, an erro that is not a primitive, or a JSON null
            // all give null.
            Json.parseToJsonElement(corpo).jsonObject["erro"]
                ?.let { it as? JsonPrimitive }
                ?.contentOrNull
        }.getOrNull()
}
