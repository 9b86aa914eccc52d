/*
 * Shared HTTP fixture for the desktop tests: a Ktor client whose MockEngine records every request
 * and answers from a route table keyed by method, host and encoded path. It also has helpers that
 * read request bodies and build Firebase-shaped id tokens. Tests fill rotas, directly or through
 * responde, before the client sends anything; a request with no route throws, and pedidosA counts
 * the calls to one route afterwards.
 */
package com.normetra.windows

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import java.util.Base64

typealias Rota = suspend MockRequestHandleScope.(HttpRequestData) -> HttpResponseData

/**
 * Os hosts dos testes atrás de um MockEngine: cada rota é "MÉTODO host/caminho" e os pedidos
 * ficam guardados em [pedidos].
 */
class ServidorDeTeste {
    val pedidos = mutableListOf<HttpRequestData>()
    val rotas = mutableMapOf<String, Rota>()
    val http = HttpClient(MockEngine { pedido ->
        val chave = "${pedido.method.value} ${pedido.url.host}${pedido.url.encodedPath}"
        // The request is recorded before the route lookup, so even an unexpected request still
        // shows in pedidos.
        pedidos += pedido
        (rotas[chave] ?: error("rota inesperada: $chave"))(pedido)
    })

    fun responde(rota: String, status: Int, corpo: String = "") {
        rotas[rota] = { json(status, corpo) }
    }

    /**
     * The key is rebuilt exactly as in the engine, so a route string matches only when method,
     * host and path are written the same way. The query string is not part of the key.
     */
    fun pedidosA(rota: String) = pedidos.filter { "${it.method.value} ${it.url.host}${it.url.encodedPath}" == rota }
}

fun MockRequestHandleScope.json(status: Int, corpo: String) =
    respond(corpo, HttpStatusCode.fromValue(status), headersOf(HttpHeaders.ContentType, "application/json"))

/**
 * Only text and byte-array bodies are read as text; any other body type throws with the body in
 * the message.
 */
val HttpRequestData.texto: String
    get() = when (val corpo = body) {
        is TextContent -> corpo.text
        is OutgoingContent.ByteArrayContent -> corpo.bytes().decodeToString()
        else -> error("corpo sem texto: $corpo")
    }

/** Um idToken do Firebase com a audiência [aud], como o REST o devolve. */
fun idTokenPara(aud: String, usuario: String = "u1"): String {
    fun b64(texto: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(texto.encodeToByteArray())
    // Header and payload are unpadded base64url JSON. The third part is literal text, not a real
    // signature, so only the aud and sub claims carry test data.
    return b64("""{"alg":"RS256"}""") + "." + b64("""{"aud":"$aud","sub":"$usuario"}""") + ".assinatura"
}

/**
 * Route keys for the Firebase password sign-in and token refresh, in the same "METHOD host/path"
 * form the engine builds.
 */
const val LOGIN_DO_FIREBASE = "POST identitytoolkit.googleapis.com/v1/accounts:signInWithPassword"
const val RENOVACAO_DO_FIREBASE = "POST securetoken.googleapis.com/v1/token"
