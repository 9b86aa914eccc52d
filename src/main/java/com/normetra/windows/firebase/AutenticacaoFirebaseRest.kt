package com.normetra.windows.firebase

import com.normetra.auth.Autenticacao
import com.normetra.auth.ResultadoDoLogin
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.ParametersBuilder
import io.ktor.http.content.TextContent
import kotlin.time.Instant
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.IOException
import java.util.Base64

/**
 * A autenticação feita à mão, contra as duas portas REST do Firebase:
 *
 * - `identitytoolkit.googleapis.com/v1/accounts:signInWithPassword`, no login,
 *   que devolve o `idToken` e o `refreshToken` do tenant;
 * - `securetoken.googleapis.com/v1/token`, para renovar o `idToken` daí em diante.
 *
 * Só o `refreshToken` vai para a guarda. A trava serializa leitura e renovação
 * dos tokens.
 */
class AutenticacaoFirebaseRest(
    private val http: HttpClient,
    private val apiKey: String,
    private val projectId: String,
    private val guarda: GuardaDoLogin,
    private val agora: () -> Instant,
) : Autenticacao {

    private val trava = Mutex()
    private var tokens: TokensDoFirebase? = null

    override suspend fun entrar(tenantId: String, email: String, senha: String): ResultadoDoLogin {
        val corpo = buildJsonObject {
            put("email", email)
            put("password", senha)
            put("tenantId", tenantId)
            put("returnSecureToken", true)
        }
        val resposta = try {
            http.post("https://identitytoolkit.googleapis.com/v1/accounts:signInWithPassword") {
                parameter("key", apiKey)
                setBody(TextContent(corpo.toString(), ContentType.Application.Json))
            }
        } catch (e: IOException) {
            // Only IOException becomes SemConexao; other exceptions from the request propagate to
            // the caller.
            return ResultadoDoLogin.SemConexao
        }

        if (resposta.status != HttpStatusCode.OK) return recusaDoLogin(resposta)

        val json = objeto(resposta)
        val novos = TokensDoFirebase(
            idToken = texto(json, "idToken"),
            refreshToken = texto(json, "refreshToken"),
            expiraEm = validade(texto(json, "expiresIn")),
        )
        // A audiência do token é o projeto para o qual ele foi emitido; um token
        // de outro projeto não é aceito.
        return if (audienciaDo(novos.idToken) == projectId) {
            // The lock covers only the store, not the network call, so sair() is never blocked by
            // a slow login.
            trava.withLock { guardar(novos) }
            ResultadoDoLogin.Entrou
        } else {
            ResultadoDoLogin.Falha
        }
    }

    override suspend fun sair() {
        trava.withLock {
            tokens = null
            guarda.apagar()
        }
    }

    /**
     * The lock is held across the renewal request, so concurrent callers wait and then reuse the
     * fresh token instead of each spending the refreshToken.
     */
    override suspend fun idToken(): String? = trava.withLock {
        val atuais = tokens
        when {
            // After a restart nothing is in memory, so the stored refreshToken is renewed at once.
            // With nothing stored, the result is null and no request is made.
            atuais == null -> guarda.ler()?.let { renovar(it)?.idToken }
            // Um token que ainda fica válido além da margem de renovação é usado
            // como está.
            agora() < atuais.expiraEm - MARGEM_DA_RENOVACAO -> atuais.idToken
            else -> renovar(atuais.refreshToken)?.idToken
        }
    }

    /**
     * Um `refreshToken` recusado (HTTP 400) não é um erro a ser repetido: o login
     * sai da memória e do disco e o resultado é null. Outras falhas viram
     * [IOException].
     */
    private suspend fun renovar(refreshToken: String): TokensDoFirebase? {
        // This endpoint takes a form-encoded body, unlike the JSON body sent at login.
        val form = ParametersBuilder().apply {
            append("grant_type", "refresh_token")
            append("refresh_token", refreshToken)
        }.build()
        val resposta = http.post("https://securetoken.googleapis.com/v1/token") {
            parameter("key", apiKey)
            setBody(FormDataContent(form))
        }
        // A 400 here clears both memory and the guard, so later idToken() calls return null
        // without another request.
        if (resposta.status == HttpStatusCode.BadRequest) {
            tokens = null
            guarda.apagar()
            return null
        }
        // withLock still releases the lock when this throws, and the old tokens stay in place.
        if (resposta.status != HttpStatusCode.OK) {
            throw IOException("falha ao renovar o token: HTTP ${resposta.status.value}")
        }
        val json = objeto(resposta)
        return guardar(
            TokensDoFirebase(
                idToken = texto(json, "id_token"),
                refreshToken = texto(json, "refresh_token"),
                expiraEm = validade(texto(json, "expires_in")),
            )
        )
    }

    private fun guardar(novos: TokensDoFirebase): TokensDoFirebase {
        tokens = novos
        // A renovação pode trazer outro refreshToken; é sempre o mais novo que fica
        // guardado.
        guarda.gravar(novos.refreshToken)
        return novos
    }

    /**
     * O corpo da recusa traz o motivo em `error.message`; o código no início dele
     * decide o resultado do login.
     */
    private suspend fun recusaDoLogin(resposta: HttpResponse): ResultadoDoLogin {
        // An unreadable body, or one without error.message, falls back to Falha.
        val motivo = runCatching {
            (objeto(resposta).getValue("error").jsonObject["message"] as? JsonPrimitive)?.contentOrNull
        }.getOrNull()
            ?: return ResultadoDoLogin.Falha
        // O Firebase às vezes acrescenta um detalhe humano após o código.
        val codigo = motivo.substringBefore(' ')
        // substringBefore returns the whole message when it has no space.
        return when (codigo) {
            in CREDENCIAIS_INVALIDAS -> ResultadoDoLogin.CredenciaisInvalidas
            "TOO_MANY_ATTEMPTS_TRY_LATER" -> ResultadoDoLogin.MuitasTentativas
            else -> ResultadoDoLogin.Falha
        }
    }

    /** O `expiresIn` chega como texto de segundos, e junto com o relógio vira hora. */
    private fun validade(segundos: String): Instant =
        agora() + segundos.toLong().toDuration(DurationUnit.SECONDS)

    private fun audienciaDo(idToken: String): String? = runCatching {
        // The claims are the second dot-separated segment of the JWT. A token without it, or with
        // a payload that fails to decode or lacks "aud", gives null, which leads to Falha.
        val carga = idToken.split('.')[1]
        texto(Json.parseToJsonElement(base64DoJwt.decode(carga).decodeToString()).jsonObject, "aud")
    }.getOrNull()

    private suspend fun objeto(resposta: HttpResponse): JsonObject =
        Json.parseToJsonElement(resposta.bodyAsText()).jsonObject

    private fun texto(json: JsonObject, nome: String): String =
        json.getValue(nome).jsonPrimitive.content
}

/** Antes de expirar, o `idToken` é renovado com esta folga. */
private val MARGEM_DA_RENOVACAO = 5.toDuration(DurationUnit.MINUTES)

/** Os códigos do Firebase que dizem que o e-mail ou a senha estão errados. */
private val CREDENCIAIS_INVALIDAS = setOf(
    "INVALID_LOGIN_CREDENTIALS",
    "EMAIL_NOT_FOUND",
    "INVALID_PASSWORD",
    "INVALID_EMAIL",
)

/** Os segmentos do JWT vêm em Base64 para URL, sem o preenchimento. */
private val base64DoJwt: Base64.Decoder = Base64.getUrlDecoder()
