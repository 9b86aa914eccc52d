// Substituto: stands in for Firebase Authentication's REST endpoints as
// windows/firebase/AutenticacaoFirebaseRest calls them (identitytoolkit.googleapis.com
// v1/accounts:signInWithPassword and securetoken.googleapis.com v1/token, pointed at this machine
// by the hosts file). Users and passwords come from the store (seeded from the data file); the
// api key and the tenant must match the data file. Wrong password -> INVALID_LOGIN_CREDENTIALS;
// after 5 wrong tries in a row for an e-mail, TOO_MANY_ATTEMPTS_TRY_LATER for a minute.
package com.normetra.substituto

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveParameters
import io.ktor.server.request.receiveText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.addJsonObject

/** Tentativas erradas seguidas antes do bloqueio. */
private const val TENTATIVAS_ATE_O_BLOQUEIO = 5

/** Quanto dura o bloqueio, em milissegundos. */
private const val DURACAO_DO_BLOQUEIO_MS = 60_000L

/** As tentativas erradas de um e-mail e, depois da quinta, até quando ele fica bloqueado. */
private class Tentativas(var erradas: Int = 0, var bloqueadoAte: Long = 0L)

internal class LoginFirebase(private val servidor: Servidor) {
    private val tentativas = ConcurrentHashMap<String, Tentativas>()

    fun rotas(rota: Route) {
        rota.post("/v1/accounts:signInWithPassword") { entrar(call) }
        rota.post("/v1/token") { renovar(call) }
    }

    private suspend fun entrar(call: ApplicationCall) {
        if (call.request.queryParameters["key"] != servidor.rede.apiKey) return chaveInvalida(call)
        val corpo = runCatching { Json.parseToJsonElement(call.receiveText()).jsonObject }.getOrNull()
            ?: return erro(call, "INVALID_JSON_PAYLOAD")
        val email = corpo.texto("email")?.trim()?.lowercase() ?: return erro(call, "INVALID_EMAIL")
        val senha = corpo.texto("password") ?: return erro(call, "MISSING_PASSWORD")
        val tenant = corpo.texto("tenantId")
        // A request without tenantId is refused here with TENANT_NOT_FOUND. Firebase would instead
        // sign it in against the project's accounts that belong to no tenant. Only the tenant
        // named in the data file is accepted.
        if (tenant != servidor.rede.tenantId) return erro(call, "TENANT_NOT_FOUND")

        val deste = tentativas.getOrPut(email) { Tentativas() }
        val conta = synchronized(deste) {
            val agora = System.currentTimeMillis()
            if (deste.bloqueadoAte > agora) return@synchronized null
            if (deste.bloqueadoAte != 0L) {
                // O bloqueio venceu: as tentativas recomeçam.
                deste.bloqueadoAte = 0L
                deste.erradas = 0
            }
            val conta = servidor.armazem.ler {
                contas.firstOrNull { it.email.lowercase() == email && it.tenant == tenant && it.senha == senha }
            }
            if (conta == null) {
                deste.erradas++
                if (deste.erradas >= TENTATIVAS_ATE_O_BLOQUEIO) deste.bloqueadoAte = agora + DURACAO_DO_BLOQUEIO_MS
                return@synchronized INVALIDA
            }
            deste.erradas = 0
            conta
        }
        when {
            conta == null -> return erro(call, "TOO_MANY_ATTEMPTS_TRY_LATER : Access to this account has been temporarily disabled due to many failed login attempts.")
            conta === INVALIDA -> return erro(call, "INVALID_LOGIN_CREDENTIALS")
        }
        val renovacao = Tokens.aleatorio(48)
        servidor.armazem.escrever { estado.renovacoes[renovacao] = conta.uid }
        call.responderJson(
            buildJsonObject {
                put("kind", "identitytoolkit#VerifyPasswordResponse")
                put("localId", conta.uid)
                put("email", conta.email)
                put("displayName", "")
                put("idToken", servidor.tokens.emitir(conta))
                put("registered", true)
                put("refreshToken", renovacao)
                put("expiresIn", VALIDADE_DO_TOKEN.toString())
            },
        )
    }

    private suspend fun renovar(call: ApplicationCall) {
        if (call.request.queryParameters["key"] != servidor.rede.apiKey) return chaveInvalida(call)
        val form = call.receiveParameters()
        if (form["grant_type"] != "refresh_token") return erro(call, "INVALID_GRANT_TYPE")
        val renovacao = form["refresh_token"] ?: return erro(call, "MISSING_REFRESH_TOKEN")
        val conta = servidor.armazem.ler {
            renovacoes[renovacao]?.let { uid -> contas.firstOrNull { it.uid == uid } }
        } ?: return erro(call, "INVALID_REFRESH_TOKEN")
        call.responderJson(
            buildJsonObject {
                val token = servidor.tokens.emitir(conta)
                put("access_token", token)
                put("expires_in", VALIDADE_DO_TOKEN.toString())
                put("token_type", "Bearer")
                put("refresh_token", renovacao)
                put("id_token", token)
                put("user_id", conta.uid)
                put("project_id", servidor.rede.projectId)
            },
        )
    }

    private suspend fun chaveInvalida(call: ApplicationCall) =
        erro(call, "API key not valid. Please pass a valid API key.", "INVALID_ARGUMENT")

    /** A recusa no formato do Firebase: `{"error":{"code":400,"message":...}}`. */
    private suspend fun erro(call: ApplicationCall, mensagem: String, status: String? = null) =
        call.responderJson(
            buildJsonObject {
                putJsonObject("error") {
                    put("code", 400)
                    put("message", mensagem)
                    putJsonArray("errors") {
                        addJsonObject {
                            put("message", mensagem)
                            put("domain", "global")
                            put("reason", "invalid")
                        }
                    }
                    status?.let { put("status", it) }
                }
            },
            HttpStatusCode.BadRequest,
        )

    private companion object {
        /** Marca da senha errada, distinta do bloqueio (null). */
        val INVALIDA = Conta("", "", "", "")
    }
}
