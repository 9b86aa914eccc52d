package com.normetra.sync

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.URLBuilder
import io.ktor.http.appendPathSegments
import io.ktor.http.content.TextContent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject

/**
 * O cliente HTTP da API humana do Normetra.
 *
 * Carrega a identidade do app que fez o pedido (plataforma + versão) em todo pedido. Nos pedidos
 * autenticados ([Acesso.AUTENTICADO]), põe o token do usuário no `Authorization: Bearer`, e sem usuário
 * logado lança [SemUsuarioLogado].
 *
 * Devolve a resposta crua (status + corpo) para as features decodificarem. Se o servidor recusar a versão
 * (status [HTTP_APP_DESATUALIZADO]), memoriza que o app está desatualizado, numa fatia observável.
 */
class ClienteDaApi(
    private val http: HttpClient,
    private val urlDaApi: String,
    val plataforma: Plataforma,
    val versaoDoApp: String,
    private val provedorDeToken: ProvedorDeToken,
) {
    /**
     * Only this class writes the flag, and nothing here sets it back to false, so one 426 keeps
     * the app marked outdated.
     */
    private val versaoRecusada = MutableStateFlow(false)

    /** Verdadeiro quando um `426` recusou a versão. */
    val desatualizado: StateFlow<Boolean> = versaoRecusada.asStateFlow()

    suspend fun get(
        caminho: List<String>,
        acesso: Acesso = Acesso.AUTENTICADO,
        consulta: Map<String, String> = mapOf(),
        cabecalhos: Map<String, String> = mapOf(),
    ): RespostaDaApi = chamar(HttpMethod.Get, caminho, acesso, cabecalhos, corpo = null, consulta = consulta)

    suspend fun post(
        caminho: List<String>,
        corpo: JsonObject,
        cabecalhos: Map<String, String> = mapOf(),
    ): RespostaDaApi = chamar(HttpMethod.Post, caminho, Acesso.AUTENTICADO, cabecalhos, corpo)

    suspend fun put(
        caminho: List<String>,
        corpo: JsonObject,
    ): RespostaDaApi = chamar(HttpMethod.Put, caminho, Acesso.AUTENTICADO, cabecalhos = mapOf(), corpo)

    private suspend fun chamar(
        metodo: HttpMethod,
        caminho: List<String>,
        acesso: Acesso,
        cabecalhos: Map<String, String>,
        corpo: JsonObject?,
        consulta: Map<String, String> = mapOf(),
    ): RespostaDaApi {
        val token =
            if (acesso == Acesso.AUTENTICADO) {
                // The token is fetched before anything is built, so a logged-out user gets
                // SemUsuarioLogado without any network call.
                provedorDeToken.idToken() ?: throw SemUsuarioLogado()
            } else {
                null
            }

        // With encodeSlash, a "/" inside a segment becomes %2F instead of splitting it into extra
        // path segments.
        val url =
            URLBuilder(urlDaApi)
                .appendPathSegments(caminho, encodeSlash = true)
                .apply {
                    consulta.forEach { (nome, valor) -> parameters.append(nome, valor) }
                }.build()

        val resposta =
            http.request(url) {
                method = metodo
                token?.let { header("Authorization", "Bearer $it") }
                header(CabecalhosNormetra.PLATAFORMA, plataforma.valor)
                header(CabecalhosNormetra.VERSAO, versaoDoApp)
                // Caller headers are added after the fixed ones; header() appends, so repeating a
                // name adds a second value rather than replacing it.
                cabecalhos.forEach { (nome, valor) -> header(nome, valor) }
                if (corpo != null) setBody(TextContent(corpo.toString(), ContentType.Application.Json))
            }

        // The flag is set before the body is read, and the response is still returned, so callers
        // see the 426 too.
        if (resposta.status.value == HTTP_APP_DESATUALIZADO) {
            versaoRecusada.value = true
        }
        return RespostaDaApi(resposta.status.value, resposta.bodyAsText())
    }
}
