/*
 * Tests UploadDaFila against a real PowerSync database from `comBanco` and a fake server built on
 * a Ktor MockEngine. Each test writes `estadias` rows so that a CRUD transaction is pending. It
 * then calls `enviar`, or ConectorNormetra.uploadData, and checks the posted JSON and whether
 * getNextCrudTransaction is left empty. It also checks the bookkeeping tables avisos_do_upload and
 * falha_do_upload and the discard records. Tests swap `Servidor.resposta` between calls to script
 * successive outcomes, and each reply is built from the client_op_id list of that request.
 */
package com.normetra.sync

import com.normetra.operador.sincronizacao.AvisosDoUpload
import com.powersync.PowerSyncDatabase
import com.powersync.db.getLong
import com.powersync.db.getString
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private val APARELHO = Uuid.parse("0190f0c0-0000-7000-8000-000000000001")

/** O servidor de mentira: recebe os pedidos e responde com [resposta] a partir dos ids enviados. */
private class Servidor {
    val pedidos = mutableListOf<HttpRequestData>()
    // By default, every id gets status "aplicado" with a 200.
    var resposta: (List<String>) -> Pair<HttpStatusCode, String> = { ids -> HttpStatusCode.OK to resultados(ids) }

    val api = ClienteDaApi(
        HttpClient(MockEngine { pedido ->
            pedidos += pedido
            // The reply is computed from the ids in the request, so it matches them in order
            // unless a test reorders, drops or relabels them.
            val (status, corpo) = resposta(ids(corpoDe(pedido)))
            respond(corpo, status, headersOf("Content-Type", "application/json"))
        }),
        "https://api.normetra.example/",
        Plataforma.LINUX,
        "1.2.3",
    ) { "token-do-operador" }

    companion object {
        /**
         * Assumes the client sends the body as TextContent; any other content type would throw
         * here.
         */
        fun corpoDe(pedido: HttpRequestData): JsonObject = Json.parseToJsonElement((pedido.body as TextContent).text).jsonObject
        fun ids(corpo: JsonObject) = corpo.getValue("operacoes").jsonArray.map { it.jsonObject.getValue("client_op_id").jsonPrimitive.content }
        fun resultados(ids: List<String>, status: (Int) -> String = { "aplicado" }) =
            ids.mapIndexed { i, id -> """{"client_op_id":"$id","status":"${status(i)}","motivo":"dados_invalidos"}""" }
                .joinToString(",", """{"resultados":[""", "]}")
    }
}

/**
 * All rows go in one write transaction, so they form a single CRUD transaction; the plates are
 * "ABC1D2" plus the index, so the first is "ABC1D20".
 */
private suspend fun PowerSyncDatabase.escreverEstadias(quantas: Int) = writeTransaction { tx ->
    repeat(quantas) { tx.execute("INSERT INTO estadias (id, placa, status) VALUES (uuid(), ?, 'aberta')", listOf("ABC1D2$it")) }
}

/**
 * `tabela` is pasted into the SQL as is, which lets callers append a WHERE clause.
 */
private suspend fun PowerSyncDatabase.contar(tabela: String): Long = get("SELECT count(*) AS n FROM $tabela") { it.getLong("n") }

/**
 * Each call builds a new UploadDaFila; state that persists between calls must come from the
 * database or from `servidor.api`.
 */
private fun TestScope.envio(servidor: Servidor, banco: PowerSyncDatabase) =
    UploadDaFila(servidor.api, APARELHO, AvisosDoUpload(AvisosGuardados(banco), Clock.System::now, backgroundScope))

class UploadDaFilaTest {

    @Test
    fun `envia a fila ao servidor e conclui a transacao`() = runTest {
        comBanco { banco ->
            banco.escreverEstadias(2)
            val servidor = Servidor()
            ConectorNormetra("https://sync.normetra.example", { "token-do-operador" }, envio(servidor, banco)).uploadData(banco)

            val pedido = servidor.pedidos.single()
            // The base URL ends in "/", and the request must still reach /v1/sync/upload without a
            // doubled slash.
            assertEquals("https://api.normetra.example/v1/sync/upload", pedido.url.toString())
            assertEquals(APARELHO.toString(), pedido.headers["X-Normetra-Dispositivo"])
            assertEquals("Bearer token-do-operador", pedido.headers["Authorization"])
            val operacao = Servidor.corpoDe(pedido).getValue("operacoes").jsonArray[0].jsonObject
            val instancia = banco.get("SELECT id FROM instancia_da_fila") { it.getString("id") }
            // Operation ids are prefixed with the queue instance id stored in instancia_da_fila,
            // followed by ":".
            assertTrue(operacao.getValue("client_op_id").jsonPrimitive.content.startsWith("$instancia:"))
            assertEquals("PUT", operacao.getValue("op").jsonPrimitive.content)
            assertEquals("estadias", operacao.getValue("tabela").jsonPrimitive.content)
            assertEquals("ABC1D20", operacao.getValue("dados").jsonObject.getValue("placa").jsonPrimitive.content)
            // A fully applied batch completes the CRUD transaction.
            assertNull(banco.getNextCrudTransaction())
        }
    }

    @Test
    fun `rejeitada vira aviso e duplicada conta como entregue`() = runTest {
        comBanco { banco ->
            banco.escreverEstadias(3)
            val servidor = Servidor()
            // The second result is a duplicate, which the test expects to count as delivered; the
            // third is rejected and must become a notice.
            servidor.resposta = { ids -> HttpStatusCode.OK to Servidor.resultados(ids) { listOf("aplicado", "duplicado", "rejeitado")[it] } }
            envio(servidor, banco).enviar(banco)
            assertNull(banco.getNextCrudTransaction())
            val aviso = banco.get("SELECT id, tabela FROM avisos_do_upload") { it.getString("id") to it.getString("tabela") }
            val terceira = Servidor.ids(Servidor.corpoDe(servidor.pedidos.single()))[2]
            // The notice id is "<client_op_id>|<motivo>" of the rejected operation.
            assertEquals("$terceira|dados_invalidos" to "estadias", aviso)
        }
    }

    @Test
    fun `resposta que nao casa com o envio ou status inesperado deixa a transacao pendente`() = runTest {
        comBanco { banco ->
            banco.escreverEstadias(2)
            val servidor = Servidor()
            // Three malformed replies follow in turn: results in another order, an unknown status
            // "ok", and fewer results than operations.
            servidor.resposta = { ids -> HttpStatusCode.OK to Servidor.resultados(ids.reversed()) }
            assertFailsWith<RespostaInvalida> { envio(servidor, banco).enviar(banco) }
            servidor.resposta = { ids -> HttpStatusCode.OK to Servidor.resultados(ids) { "ok" } }
            assertFailsWith<RespostaInvalida> { envio(servidor, banco).enviar(banco) }
            servidor.resposta = { ids -> HttpStatusCode.OK to Servidor.resultados(ids.take(1)) }
            assertFailsWith<RespostaInvalida> { envio(servidor, banco).enviar(banco) }
            assertNotNull(banco.getNextCrudTransaction())
            val falha = banco.get("SELECT status, erro, tentativas FROM falha_do_upload WHERE encerrada_em IS NULL") {
                Triple(it.getLong("status"), it.getString("erro"), it.getLong("tentativas"))
            }
            // The three failures share one open failure row, with HTTP status 200, error
            // "resposta_invalida" and three attempts.
            assertEquals(Triple(200L, "resposta_invalida", 3L), falha)

            servidor.resposta = { HttpStatusCode.InternalServerError to "{}" }
            // A 500 surfaces as FalhaNoUpload carrying the status, and the transaction stays
            // pending.
            assertEquals(500, assertFailsWith<FalhaNoUpload> { envio(servidor, banco).enviar(banco) }.status)
            assertNotNull(banco.getNextCrudTransaction())
            // Quando o envio volta a dar certo, a falha aberta se encerra.
            servidor.resposta = { ids -> HttpStatusCode.OK to Servidor.resultados(ids) }
            envio(servidor, banco).enviar(banco)
            // The successful send closes the open failure row by setting encerrada_em.
            assertEquals(0, banco.contar("falha_do_upload WHERE encerrada_em IS NULL"))
        }
    }

    @Test
    fun `400 descarta o resto da transacao e guarda no aparelho`() = runTest {
        comBanco { banco ->
            // 150 operações numa transação: um lote de 100 e outro de 50.
            banco.escreverEstadias(150)
            val servidor = Servidor()
            // Only the first request succeeds; any later request gets 400.
            servidor.resposta = { ids ->
                if (servidor.pedidos.size == 1) HttpStatusCode.OK to Servidor.resultados(ids)
                else HttpStatusCode.BadRequest to """{"erro":"pedido_invalido"}"""
            }
            envio(servidor, banco).enviar(banco)

            // The 150 operations go as a batch of 100 and then a batch of 50.
            assertEquals(listOf(100, 50), servidor.pedidos.map { Servidor.ids(Servidor.corpoDe(it)).size })
            // The transaction is completed even though its second batch was refused; those
            // operations are kept instead.
            assertNull(banco.getNextCrudTransaction())
            val guardado = RegistrosDoUpload(banco).descartados().single()
            assertEquals(400 to "pedido_invalido", guardado.status to guardado.erro)
            val guardadas = Servidor.ids(Json.parseToJsonElement(guardado.operacoes).jsonObject)
            // The stored operations are exactly the ids of the refused second batch.
            assertEquals(Servidor.ids(Servidor.corpoDe(servidor.pedidos[1])), guardadas)
            // A notice with id "descarte:<record id>" points to the kept record.
            assertEquals(1, banco.contar("avisos_do_upload WHERE id = 'descarte:${guardado.id}'"))
        }
    }

    @Test
    fun `426 marca o app desatualizado e para os envios`() = runTest {
        comBanco { banco ->
            banco.escreverEstadias(1)
            val servidor = Servidor()
            servidor.resposta = { HttpStatusCode.UpgradeRequired to """{"erro":"app_desatualizado"}""" }
            assertEquals(426, assertFailsWith<FalhaNoUpload> { envio(servidor, banco).enviar(banco) }.status)
            // The 426 sets the `desatualizado` flag on the client shared by every UploadDaFila
            // built from this server.
            assertTrue(servidor.api.desatualizado.value)
            // O envio seguinte nem chega ao servidor.
            assertFailsWith<FalhaNoUpload> { envio(servidor, banco).enviar(banco) }
            // With the flag set, the second send fails before any request is made.
            assertEquals(1, servidor.pedidos.size)
            assertNotNull(banco.getNextCrudTransaction())
            // The attempt that never reached the server still counts, giving two attempts.
            assertEquals(2, banco.get("SELECT tentativas FROM falha_do_upload") { it.getLong("tentativas") })
        }
    }

    @Test
    fun `lotes respeitam o limite de bytes e a operacao grande demais vai sozinha`() = runTest {
        comBanco { banco ->
            val grande = "x".repeat(400 * 1024)
            // Five operations in one transaction: three of 400 KiB, one three times that size, and
            // one small.
            banco.writeTransaction { tx ->
                repeat(3) { tx.execute("INSERT INTO estadias (id, observacao) VALUES (uuid(), ?)", listOf(grande)) }
                tx.execute("INSERT INTO estadias (id, observacao) VALUES (uuid(), ?)", listOf(grande.repeat(3)))
                tx.execute("INSERT INTO estadias (id, observacao) VALUES (uuid(), ?)", listOf("pequena"))
            }
            // Batches keep insertion order: the first two large operations share one, the third
            // starts another, the oversized one goes alone, and the small one follows alone.
            val lotes = LotesDeUpload.dividir("instancia", banco.getNextCrudTransaction()!!.crud)
            assertEquals(listOf(2, 1, 1, 1), lotes.map { it.operacoes.size })
            // The first batch's serialized body must fit within MAXIMO_DE_BYTES.
            assertTrue(lotes.first().corpo.toString().encodeToByteArray().size <= LotesDeUpload.MAXIMO_DE_BYTES)
        }
    }
}
