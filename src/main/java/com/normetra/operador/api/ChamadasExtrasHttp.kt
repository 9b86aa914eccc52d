/*
 * Sends two kinds of HTTP calls through a shared Ktor client. The first is a GET built from the
 * API base URL, path segments and query parameters, which carries a bearer token plus platform and
 * app-version headers and returns the status and body text. The second is a PUT that uploads raw
 * bytes to a caller-given URL without those headers and returns only the status code.
 */
package com.normetra.operador.api

import com.normetra.sync.Plataforma
import com.normetra.sync.ProvedorDeToken
import com.normetra.sync.RespostaDaApi
import com.normetra.sync.SemUsuarioLogado

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.URLBuilder
import io.ktor.http.appendPathSegments
import io.ktor.http.content.ByteArrayContent

/**
 * Implementação Ktor de [ChamadasExtras]: GET autenticado com parâmetros de consulta
 * e envio de arquivo por PUT.
 */
class ChamadasExtrasHttp(
    private val http: HttpClient,
    private val urlDaApi: String,
    private val plataforma: Plataforma,
    private val versaoDoApp: String,
    private val provedorDeToken: ProvedorDeToken,
) : ChamadasExtras {

    override suspend fun getComConsulta(
        caminho: List<String>,
        consulta: Map<String, String>,
    ): RespostaDaApi {
        // With no token from the provider, this throws SemUsuarioLogado and no request is sent.
        val token = provedorDeToken.idToken() ?: throw SemUsuarioLogado()
        val url = URLBuilder(urlDaApi).apply {
            // With encodeSlash, a slash inside one element stays in that segment, so "a/b" becomes
            // "a%2Fb" rather than two segments.
            appendPathSegments(caminho, encodeSlash = true)
            consulta.forEach { (nome, valor) -> parameters.append(nome, valor) }
        }.build()

        val resposta = http.get(url) {
            header("Authorization", "Bearer $token")
            header("X-Normetra-Plataforma", plataforma.valor)
            header("X-Normetra-Versao", versaoDoApp)
        }

        // The caller gets the numeric status and the body text together and decides for itself
        // what counts as success.
        return RespostaDaApi(resposta.status.value, resposta.bodyAsText())
    }

    override suspend fun enviarArquivo(url: String, corpo: ByteArray, tipo: String): Int {
        val resposta = http.put(url) {
            // ContentType.parse throws on a malformed type string, so the upload fails before any
            // request goes out.
            setBody(ByteArrayContent(corpo, ContentType.parse(tipo)))
        }
        return resposta.status.value
    }
}
