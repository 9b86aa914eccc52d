package com.normetra.operador.impressao.redelocal

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A resposta ao ping: o id do Windows e o desafio, que vai em Base64 no JSON.
 */
class RespostaDoPing(
    val windowsId: String,
    val desafio: ByteArray,
) {
    @OptIn(ExperimentalEncodingApi::class)
    fun paraJson(): String = buildJsonObject {
        put("windows_id", windowsId)
        // The challenge bytes go out as standard Base64 text because JSON has no byte type. deJson
        // decodes the same field back.
        put("desafio", Base64.Default.encode(desafio))
    }.toString()

    companion object {
        @OptIn(ExperimentalEncodingApi::class)
        fun deJson(texto: String): RespostaDoPing? = lerJson(texto) { o ->
            RespostaDoPing(
                windowsId = o.texto("windows_id"),
                desafio = Base64.Default.decode(o.texto("desafio")),
            )
        }
    }
}
