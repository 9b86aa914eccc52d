package com.normetra.auth

import kotlin.io.encoding.Base64
import kotlin.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * O segredo da entrada offline como ele fica guardado — sal e hash, nunca o PIN em claro.
 *
 * [equals] e [hashCode] no conteúdo do arranjo: a igualdade gerada pela data class compara
 * referência.
 *
 * @property usuarioId o dono do PIN
 * @property sal o sal desta definição de PIN
 * @property hash a prova derivada do PIN
 * @property tentativasErradas o contador de tentativas erradas
 * @property ultimoLoginOnlineEm a hora do último login online
 * @property ultimoUsoEm a hora do último uso
 */
data class PinGuardado(
    val usuarioId: String,
    val sal: ByteArray,
    val hash: ByteArray,
    val tentativasErradas: Int,
    val ultimoLoginOnlineEm: Instant,
    val ultimoUsoEm: Instant,
) {
    /** O objeto como JSON, com sal e hash em Base64. */
    fun paraJson(): JsonObject = buildJsonObject {
        put(USUARIO_ID, usuarioId)
        put(SAL, Base64.Default.encode(sal))
        put(HASH, Base64.Default.encode(hash))
        put(TENTATIVAS_ERRADAS, tentativasErradas)
        // Instant.toString gives the ISO-8601 text that Instant.parse in deJson reads back, so the
        // instant survives the round trip.
        put(ULTIMO_LOGIN_ONLINE_EM, ultimoLoginOnlineEm.toString())
        put(ULTIMO_USO_EM, ultimoUsoEm.toString())
    }

    override fun equals(other: Any?): Boolean =
        other is PinGuardado &&
            usuarioId == other.usuarioId &&
            sal.contentEquals(other.sal) &&
            hash.contentEquals(other.hash) &&
            tentativasErradas == other.tentativasErradas &&
            ultimoLoginOnlineEm == other.ultimoLoginOnlineEm &&
            ultimoUsoEm == other.ultimoUsoEm

    /**
     * Hashes the same fields as equals, by array content, so equal instances always have equal
     * hashes.
     */
    override fun hashCode(): Int = listOf(
        usuarioId,
        sal.contentHashCode(),
        hash.contentHashCode(),
        tentativasErradas,
        ultimoLoginOnlineEm,
        ultimoUsoEm,
    ).hashCode()

    /**
     * These keys are the stored format that paraJson writes and deJson reads. Renaming one makes
     * deJson throw on JSON saved before the change.
     */
    companion object {
        private const val USUARIO_ID = "usuario_id"
        private const val SAL = "sal"
        private const val HASH = "hash"
        private const val TENTATIVAS_ERRADAS = "tentativas_erradas"
        private const val ULTIMO_LOGIN_ONLINE_EM = "ultimo_login_online_em"
        private const val ULTIMO_USO_EM = "ultimo_uso_em"

        // Throws instead of returning defaults if a key is missing, the Base64 is invalid, the
        // counter is not an Int, or a time does not parse.
        fun deJson(json: JsonObject): PinGuardado = PinGuardado(
            usuarioId = json.texto(USUARIO_ID),
            sal = Base64.Default.decode(json.texto(SAL)),
            hash = Base64.Default.decode(json.texto(HASH)),
            tentativasErradas = json.getValue(TENTATIVAS_ERRADAS).jsonPrimitive.int,
            ultimoLoginOnlineEm = Instant.parse(json.texto(ULTIMO_LOGIN_ONLINE_EM)),
            ultimoUsoEm = Instant.parse(json.texto(ULTIMO_USO_EM)),
        )

        // Throws if the key is absent or if its value is an object or array.
        private fun JsonObject.texto(nome: String): String = getValue(nome).jsonPrimitive.content
    }
}
