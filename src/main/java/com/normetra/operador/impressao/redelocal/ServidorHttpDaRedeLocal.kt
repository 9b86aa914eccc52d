package com.normetra.operador.impressao.redelocal

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking

/** Escuta em todas as interfaces. */
private const val TODAS_AS_INTERFACES = "0.0.0.0"

/** Tempo de tolerância e limite usados ao derrubar o servidor. */
private const val PRAZO_PARA_PARAR_MS = 1_000L

/**
 * A peça que escuta a rede da loja e **não** entende nada do impresso.
 *
 * Ela só mexe no que qualquer servidor mexeria: abrir a porta, receber o texto da
 * requisição e devolver a resposta. Todo o resto mora no [ServidorDaRedeLocal], que
 * recebe a requisição pronta e não sabe nem sobre HTTP.
 */
class ServidorHttpDaRedeLocal(
    private val servidor: ServidorDaRedeLocal,
    private val porta: Int = 47680,
) {
    private var http: EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration>? = null

    /**
     * Abre a porta e devolve a porta que de fato ficou de pé — diferente da pedida
     * quando veio 0, que é o jeito de deixar o sistema escolher uma livre.
     */
    fun iniciar(): Int {
        val novo =
            embeddedServer(CIO, port = porta, host = TODAS_AS_INTERFACES) {
                // The tailcard route catches every path and method, so all routing decisions stay
                // in servidor.
                routing { route("{...}") { handle { atender(call) } } }
            }.also { it.start(wait = false) }

        http = novo
        // Suspends until the socket is bound, so the caller gets the real port, which differs from
        // the requested one when it was 0. This blocks the calling thread meanwhile.
        return runBlocking { novo.engine.resolvedConnectors().first().port }
    }

    fun parar() {
        http?.stop(PRAZO_PARA_PARAR_MS, PRAZO_PARA_PARAR_MS)
        // Cleared after stopping, so a second call to parar does nothing.
        http = null
    }

    /**
     * Traduz a requisição do CIO para o formato da casa e devolve a resposta. O caminho
     * é o `path` da requisição, sem a cadeia de consulta.
     */
    private suspend fun atender(chamada: ApplicationCall) {
        // Names are lowercased so lookups ignore case. Only the first value of a repeated header
        // is kept, and when two names differ only by case, the later entry wins.
        val cabecalhos = chamada.request.headers.entries().associate { (nome, valores) -> nome.lowercase() to valores.first() }
        val requisicao =
            RequisicaoDaRedeLocal(
                metodo = chamada.request.httpMethod.value,
                caminho = chamada.request.path(),
                cabecalhos = cabecalhos,
                corpo = chamada.receiveText(),
            )
        val resposta = servidor.atender(requisicao)

        // The signature header must be set before respondText, because headers cannot be added
        // once the response is sent.
        resposta.assinatura?.let { chamada.response.header(resposta.cabecalhoDaAssinatura, it) }
        chamada.respondText(
            text = resposta.corpo,
            contentType = ContentType.Application.Json,
            status = HttpStatusCode.fromValue(resposta.status),
        )
    }
}
