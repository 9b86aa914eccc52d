package com.normetra.operador.impressao.redelocal

import kotlin.io.encoding.Base64
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * O ping pela rede local: o id do celular e um desafio em bytes, que
 * viaja em Base64 no JSON.
 */
class PedidoDePing(
    val celularId: String,
    val desafio: ByteArray,
) {
    fun paraJson(): String = buildJsonObject {
        put("celular_id", celularId)
        put("desafio", Base64.encode(desafio))
    }.toString()

    companion object {
        fun deJson(texto: String) = lerJson(texto) {
            // JSON has no byte type, so the challenge travels as Base64 text; invalid Base64 makes
            // decode throw.
            PedidoDePing(it.texto("celular_id"), Base64.decode(it.texto("desafio")))
        }
    }
}
