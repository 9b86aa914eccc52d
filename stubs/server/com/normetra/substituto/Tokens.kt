// Substituto: stands in for the ID tokens of Firebase Authentication. Issues JWT-shaped tokens
// (HS256, signed with a secret the stand-in generates and keeps in its store) whose aud is the
// project id and whose user_id/sub is the Firebase uid, and checks them for the API and the sync
// service, which accept only tokens issued here and not expired.
package com.normetra.substituto

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.add

/** Quanto vale um ID token, em segundos (o `expiresIn` do Firebase). */
internal const val VALIDADE_DO_TOKEN = 3600L

/** O que um token aceito diz. */
internal class Credencial(val uid: String, val tenant: String?, val expiraEm: Long)

/** Emite e confere os ID tokens. */
internal class Tokens(segredo: String, private val projectId: String) {
    private val chave = SecretKeySpec(Base64.getDecoder().decode(segredo), "HmacSHA256")
    private val base64 = Base64.getUrlEncoder().withoutPadding()

    fun emitir(conta: Conta): String {
        val agora = Instant.now().epochSecond
        val cabecalho = buildJsonObject {
            put("alg", "HS256")
            put("typ", "JWT")
        }
        val carga = buildJsonObject {
            put("iss", "https://securetoken.google.com/$projectId")
            put("aud", projectId)
            put("auth_time", agora)
            put("user_id", conta.uid)
            put("sub", conta.uid)
            put("iat", agora)
            put("exp", agora + VALIDADE_DO_TOKEN)
            put("email", conta.email)
            put("email_verified", true)
            putJsonObject("firebase") {
                putJsonObject("identities") { putJsonArray("email") { add(conta.email) } }
                put("sign_in_provider", "password")
                put("tenant", conta.tenant)
            }
        }
        val assinado = parte(cabecalho) + "." + parte(carga)
        return assinado + "." + base64.encodeToString(assinar(assinado))
    }

    /** A credencial do token, ou null se ele não foi emitido aqui, é de outro projeto ou venceu. */
    fun conferir(token: String): Credencial? {
        val partes = token.split('.')
        if (partes.size != 3) return null
        val assinatura = runCatching { Base64.getUrlDecoder().decode(partes[2]) }.getOrNull() ?: return null
        if (!MessageDigest.isEqual(assinatura, assinar(partes[0] + "." + partes[1]))) return null
        val carga = runCatching {
            Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(partes[1]))).jsonObject
        }.getOrNull() ?: return null
        val expiraEm = carga.inteiro("exp") ?: return null
        if (carga.texto("aud") != projectId || expiraEm <= Instant.now().epochSecond) return null
        val uid = carga.texto("sub") ?: return null
        val tenant = (carga["firebase"] as? JsonObject)?.texto("tenant")
        return Credencial(uid, tenant, expiraEm)
    }

    private fun parte(json: JsonObject): String = base64.encodeToString(json.toString().toByteArray())

    private fun assinar(texto: String): ByteArray = Mac.getInstance("HmacSHA256").run {
        init(chave)
        doFinal(texto.toByteArray())
    }

    companion object {
        /** Um segredo novo, em Base64. */
        fun novoSegredo(): String = Base64.getEncoder().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))

        /** Um texto aleatório opaco (refresh token, ids). */
        fun aleatorio(bytes: Int = 24): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(SecureRandom()::nextBytes))
    }
}
