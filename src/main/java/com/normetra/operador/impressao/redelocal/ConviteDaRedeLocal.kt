package com.normetra.operador.impressao.redelocal

import kotlin.io.encoding.Base64
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Convite para parear, lido da tela do Windows. Traz a identidade do Windows e
 * o sal.
 *
 * Vai em JSON, com a mesma forma nos dois lados.
 */
class ConviteDaRedeLocal(
    val windowsId: String,
    val windowsNome: String,
    val sal: ByteArray,
) {

    /**
     * The version is written as 1 and deJson rejects any other value, so both sides must change
     * the format together.
     */
    fun paraJson(): String = buildJsonObject {
        put("versao", 1)
        put("windows_id", windowsId)
        put("windows_nome", windowsNome)
        // The salt goes as Base64 text because JSON has no raw bytes; deJson decodes it back.
        put("sal", Base64.encode(sal))
    }.toString()

    companion object {

        fun deJson(texto: String): ConviteDaRedeLocal? = lerJson(texto) {
            require(it.inteiro("versao") == 1)
            ConviteDaRedeLocal(
                windowsId = it.texto("windows_id"),
                windowsNome = it.texto("windows_nome"),
                sal = Base64.decode(it.texto("sal")),
            )
        }
    }
}
