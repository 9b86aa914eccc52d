// Substituto: stands in for the PowerSync service the app's database (PowerSync Kotlin SDK 1.14.1)
// syncs from, speaking its HTTP protocol: POST /sync/stream (Authorization: Token <Firebase ID
// token issued by this stand-in) answered with newline-delimited JSON lines (checkpoint, data,
// checkpoint_complete, token_expires_in), and GET /write-checkpoint2.json?client_id= for the
// write checkpoints the SDK asks for after an upload. One bucket, "global", holds every synced
// table's rows; insert-only and local-only tables never go down. The bucket checksum is the
// wrapping 32-bit sum of every operation's checksum (no compaction).
package com.normetra.substituto

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeStringUtf8
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.addJsonObject

/** O nome do único bucket. */
private const val BUCKET = "global"

/** Operações por linha `data`. */
private const val OPERACOES_POR_LINHA = 500

/** De quanto em quanto tempo vai o `token_expires_in`, em milissegundos. */
private const val INTERVALO_DO_AVISO_MS = 20_000L

internal fun Route.servicoDeSync(servidor: Servidor) {
    post("/sync/stream") {
        val credencial = credencialDoSync(servidor, call) ?: return@post recusarSync(call)
        val pedido = runCatching { Json.parseToJsonElement(call.receiveText()).jsonObject }.getOrNull() ?: JsonObject(emptyMap())
        val clientId = pedido.texto("client_id").orEmpty()
        val depois = (pedido["buckets"] as? JsonArray)
            ?.mapNotNull { it as? JsonObject }
            ?.firstOrNull { it.texto("name") == BUCKET }
            ?.texto("after")?.toLongOrNull() ?: 0L

        call.respondBytesWriter(ContentType.parse("application/x-ndjson")) {
            transmitir(servidor.armazem, credencial, clientId, depois)
        }
    }

    get("/write-checkpoint2.json") {
        if (credencialDoSync(servidor, call) == null) return@get recusarSync(call)
        val clientId = call.request.queryParameters["client_id"].orEmpty()
        val ponto = servidor.armazem.escrever {
            val ponto = maxOf(estado.ultimaOperacao, estado.pontosDeEscrita[clientId] ?: 0L)
            estado.pontosDeEscrita[clientId] = ponto
            ponto
        }
        call.responderJson(buildJsonObject { putJsonObject("data") { put("write_checkpoint", ponto.toString()) } })
    }
}

/**
 * O fluxo de um cliente: um checkpoint com os dados que faltam e o checkpoint_complete; de novo a
 * cada mudança do armazém (ou write checkpoint novo deste cliente); o tempo que resta ao token a
 * cada 20 s; e o fim quando ele vence.
 */
private suspend fun ByteWriteChannel.transmitir(armazem: Armazem, credencial: Credencial, clientId: String, depoisDe: Long) {
    var enviado = depoisDe
    var checkpointEnviado: Long? = null
    var pontoEnviado: Long? = null
    var proximoAviso = 0L
    var visto = -1L
    while (true) {
        val restante = credencial.expiraEm - Instant.now().epochSecond
        if (System.currentTimeMillis() >= proximoAviso || restante <= 0) {
            linha(buildJsonObject { put("token_expires_in", maxOf(restante, 0L)) })
            proximoAviso = System.currentTimeMillis() + INTERVALO_DO_AVISO_MS
        }
        if (restante <= 0) return

        visto = armazem.mudancas.value
        val (ultima, checksum, contagem) = armazem.checkpoint()
        val ponto = armazem.ler { pontosDeEscrita[clientId] }
        if (ultima != checkpointEnviado || ponto != pontoEnviado) {
            linha(
                buildJsonObject {
                    putJsonObject("checkpoint") {
                        put("last_op_id", ultima.toString())
                        put("write_checkpoint", ponto?.toString())
                        putJsonArray("buckets") {
                            addJsonObject {
                                put("bucket", BUCKET)
                                put("checksum", checksum)
                                put("count", contagem)
                                put("priority", 3)
                            }
                        }
                    }
                },
            )
            val operacoes = armazem.operacoes(enviado, ultima)
            val lotes = operacoes.chunked(OPERACOES_POR_LINHA)
            for ((i, lote) in lotes.withIndex()) {
                val depois = if (i == 0) enviado else lotes[i - 1].last().id
                linha(
                    buildJsonObject {
                        putJsonObject("data") {
                            put("bucket", BUCKET)
                            put("data", JsonArray(lote.map(::operacaoEmJson)))
                            put("has_more", i < lotes.lastIndex)
                            put("after", depois.toString())
                            put("next_after", lote.last().id.toString())
                        }
                    },
                )
            }
            linha(buildJsonObject { putJsonObject("checkpoint_complete") { put("last_op_id", ultima.toString()) } })
            if (ultima > enviado) enviado = ultima
            checkpointEnviado = ultima
            pontoEnviado = ponto
        }
        val espera = minOf(proximoAviso - System.currentTimeMillis(), restante * 1000).coerceAtLeast(1L)
        withTimeoutOrNull(espera) { armazem.mudancas.first { it != visto } }
    }
}

private fun operacaoEmJson(op: Operacao): JsonObject = buildJsonObject {
    put("op_id", op.id.toString())
    put("op", op.op)
    put("object_type", op.tabela)
    put("object_id", op.objeto)
    put("data", op.dados?.let(::JsonPrimitive) ?: JsonNull)
    put("checksum", op.checksum)
    put("subkey", JsonNull)
}

private suspend fun ByteWriteChannel.linha(json: JsonObject) {
    writeStringUtf8(json.toString() + "\n")
    flush()
}

/** A credencial de `Authorization: Token <jwt>`, se o token foi emitido aqui e vale. */
private fun credencialDoSync(servidor: Servidor, call: ApplicationCall): Credencial? {
    val cabecalho = call.request.headers["Authorization"] ?: return null
    val token = cabecalho.substringAfter(' ', "").trim()
    return servidor.tokens.conferir(token)?.takeIf { it.tenant == servidor.rede.tenantId }
}

private suspend fun recusarSync(call: ApplicationCall) =
    call.responderJson(
        buildJsonObject {
            putJsonObject("error") {
                put("code", "PSYNC_S2101")
                put("status", 401)
                put("description", "Authorization failed")
            }
        },
        HttpStatusCode.Unauthorized,
    )
