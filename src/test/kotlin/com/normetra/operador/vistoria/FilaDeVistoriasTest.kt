/*
 * Drives FilaDeVistorias end to end against a Ktor MockEngine, with the clock fixed at AGORA. Each
 * test builds its queue with the `fila` helper. That helper puts ClienteDaApi and
 * ChamadasExtrasHttp over one mocked client, stores files in an ArmazemDeVistorias in a temp
 * folder, and uses an agendador that pushes keys into a Channel. Each test first calls `guardar`,
 * which stores the inspection and photos and schedules its key. It then calls `enviar` with the
 * received key, which opens the inspection, PUTs each photo to a signed URL, registers it and
 * concludes. Every request is logged as "METHOD path" in `pedidos`, which the assertions compare
 * or count.
 */
package com.normetra.operador.vistoria

import com.normetra.operador.api.ChamadasExtrasHttp
import com.normetra.sync.ClienteDaApi
import com.normetra.sync.Plataforma
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import java.nio.file.Files
import kotlin.io.path.deleteRecursively
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Instant
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

private const val BASE = "https://api.teste"
/**
 * Used as the clock for the store and for EnvioDaVistoria, and as the photo time, so that no
 * timestamp depends on when the test runs.
 */
private val AGORA = Instant.parse("2025-03-01T12:00:00Z")

class FilaDeVistoriasTest {
    // Each test instance gets its own folder, and `limpar` deletes it after the test.
    private val pasta = Files.createTempDirectory("vistorias")
    // Shared by every queue built in one test, so a test that builds several queues clears it
    // before counting the requests of a later phase.
    private val pedidos = mutableListOf<String>()

    @OptIn(kotlin.io.path.ExperimentalPathApi::class)
    @AfterEach
    fun limpar() = pasta.deleteRecursively()

    class Resposta(val status: Int, val corpo: String = "{}")

    // Builds one upload slot whose key and URL come from `url`: `envio("u2")` gives key "k-u2" and
    // a URL whose path is "/u2", which is why the logged route reads "PUT /u2".
    private fun envio(url: String) =
        """{"posicao":"frente","arquivo_key":"k-$url","url":"https://armazem.teste/$url","expira_em":"2099-01-01T00:00:00Z"}"""

    /** Monta a fila como a MontagemDoOperador, com o servidor respondendo por [responder]. */
    private fun fila(
        escopo: kotlinx.coroutines.CoroutineScope,
        agendadas: Channel<String>,
        responder: (HttpRequestData, String) -> Resposta,
    ): Pair<FilaDeVistorias, ArmazemDeVistorias> {
        // The body is read as text before routing, so the responder can inspect it, as the first
        // test does for the photo registration.
        val http = HttpClient(MockEngine { pedido ->
            val corpo = String(pedido.body.toByteArray())
            // Only the method and the encoded path are kept; the host is dropped, so the storage
            // URLs and the API appear alike in `pedidos`.
            val rota = "${pedido.method.value} ${pedido.url.encodedPath}"
            pedidos += rota
            val r = responder(pedido, corpo)
            respond(r.corpo, HttpStatusCode.fromValue(r.status), headersOf("Content-Type", "application/json"))
        })
        val api = ClienteDaApi(http, BASE, Plataforma.LINUX, "1.0.0") { "token" }
        val extras = ChamadasExtrasHttp(http, BASE, Plataforma.LINUX, "1.0.0") { "token" }
        val armazem = ArmazemDeVistorias(pasta.toFile(), { AGORA })
        // `trySend` on an unlimited channel does not suspend, so `guardar` can schedule while the
        // test waits in `receive`.
        val agendador = object : AgendadorDeVistorias {
            override fun agendar(chave: String) { agendadas.trySend(chave) }
        }
        // The store is returned as well, so tests can check what was kept locally and whether it
        // was removed.
        return FilaDeVistorias(armazem, agendador, EnvioDaVistoria(api, extras, { AGORA }), escopo) to armazem
    }

    // The estadia, unidade and aparelho ids must match the routes and the device header that the
    // responders check.
    private val vistoria = VistoriaGuardada(
        estadiaId = "E1", unidadeId = "U1", aparelhoId = "A1", placa = "ABC1D23",
        avarias = emptyList(), fotos = listOf(FotoGuardada(PosicaoDaFoto.FRENTE, AGORA)),
    )
    private val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3)

    @Test
    fun `guarda a vistoria com a foto e a envia ao servidor`() = runTest {
        val agendadas = Channel<String>(Channel.UNLIMITED)
        var puts = 0
        var sha = ""
        val (fila, armazem) = fila(backgroundScope, agendadas) { pedido, corpo ->
            val caminho = pedido.url.encodedPath
            when {
                // The first PUT fails with 403 and later PUTs succeed. The expected trace is PUT
                // /u1 → 403, then POST …/V1/envios returns u2, then PUT /u2 → 200.
                pedido.method == HttpMethod.Put -> { puts++; Resposta(if (puts == 1) 403 else 200, "") }
                caminho.endsWith("/estadias/E1/vistorias") ->
                    Resposta(201, """{"id":"V1","envios":[${envio("u1")}]}""")
                caminho.endsWith("/V1/envios") -> Resposta(200, """{"envios":[${envio("u2")}]}""")
                // Captures the registration body so the test can check which hash and key it
                // carries.
                caminho.endsWith("/V1/fotos") -> { sha = corpo; Resposta(201, "{}") }
                caminho.endsWith("/V1/concluir") -> Resposta(200, """{"status":"concluida","posicoes_faltantes":[]}""")
                else -> Resposta(404, """{"erro":"rota"}""")
            }
        }

        fila.guardar(vistoria, mapOf(PosicaoDaFoto.FRENTE to jpeg))
        // Suspends until `guardar` has called the agendador, which proves that scheduling
        // happened.
        val chave = agendadas.receive()
        assertEquals(vistoria.chave, chave)
        // Reads the photo back by `chaveDaVistoria`; this key is not the scheduling key `chave`.
        assertEquals(jpeg.toList(), armazem.fotos(armazem.ler(vistoria.chaveDaVistoria)!!)!!.getValue(PosicaoDaFoto.FRENTE).toList())

        assertEquals(ResultadoDoTrabalho.CONCLUIDO, fila.enviar(chave))
        assertEquals(SituacaoDaVistoria.Enviada(1), fila.naFila.value.getValue(chave).situacao)
        // O 403 da URL vencida pede outra URL, e a foto sobe pela nova.
        assertEquals(
            listOf(
                "POST /v1/unidades/U1/estadias/E1/vistorias", "PUT /u1",
                "POST /v1/unidades/U1/estadias/E1/vistorias/V1/envios", "PUT /u2",
                "POST /v1/unidades/U1/estadias/E1/vistorias/V1/fotos",
                "POST /v1/unidades/U1/estadias/E1/vistorias/V1/concluir",
            ),
            pedidos,
        )
        // The registration must name the photo's SHA-256 hex and the key of the second slot,
        // "k-u2", not that of the expired one.
        assertTrue(sha.contains(Sha256.hex(jpeg)) && sha.contains("k-u2"), sha)
        // After a successful conclusion, the store no longer holds the inspection.
        assertNull(armazem.ler(vistoria.chaveDaVistoria))
    }

    @Test
    fun `as falhas do envio tentam de novo sem reabrir a vistoria ou desistem`() = runTest {
        val agendadas = Channel<String>(Channel.UNLIMITED)
        val (fila, armazem) = fila(backgroundScope, agendadas) { pedido, _ ->
            when {
                // Every PUT is refused, so each new URL fails as well.
                pedido.method == HttpMethod.Put -> Resposta(403)
                pedido.url.encodedPath.endsWith("/E1/vistorias") -> Resposta(201, """{"id":"V1","envios":[${envio("u1")}]}""")
                else -> Resposta(200, """{"envios":[${envio("u2")}]}""")
            }
        }
        fila.guardar(vistoria, mapOf(PosicaoDaFoto.FRENTE to jpeg))
        val chave = agendadas.receive()

        // Três URLs vencidas: a rodada falha e fica para depois.
        assertEquals(ResultadoDoTrabalho.TENTAR_DE_NOVO, fila.enviar(chave))
        assertTrue(fila.naFila.value.getValue(chave).situacao is SituacaoDaVistoria.TentandoDeNovo)
        // The round stops after three PUTs: the first URL plus two renewed ones.
        assertEquals(3, pedidos.count { it.startsWith("PUT") })
        // The server id is saved in the local progress, so a later round can continue without
        // opening a new inspection.
        assertEquals("V1", armazem.ler(vistoria.chaveDaVistoria)!!.progresso.vistoriaId)

        // O servidor pede o reenvio (sha256 divergente) e depois registra: a vistoria não é reaberta.
        var registros = 0
        // A second queue over the same folder picks up the state left by the first one; its
        // channel goes unused.
        val (fila2, _) = fila(backgroundScope, Channel(Channel.UNLIMITED)) { pedido, _ ->
            val caminho = pedido.url.encodedPath
            when {
                pedido.method == HttpMethod.Put -> Resposta(200, "")
                caminho.endsWith("/V1/envios") -> Resposta(200, """{"envios":[${envio("u3")}]}""")
                caminho.endsWith("/V1/fotos") ->
                    if (registros++ == 0) Resposta(400, """{"erro":"sha256_divergente"}""") else Resposta(409, """{"erro":"foto_ja_registrada"}""")
                caminho.endsWith("/V1/concluir") ->
                    Resposta(200, """{"status":"incompleta","posicoes_faltantes":["traseira"]}""")
                else -> Resposta(500, """{"erro":"inesperado"}""")
            }
        }
        pedidos.clear()
        assertEquals(ResultadoDoTrabalho.CONCLUIDO, fila2.enviar(chave))
        // No POST to …/E1/vistorias was sent, so the inspection was not reopened.
        assertEquals(0, pedidos.count { it.endsWith("/E1/vistorias") })
        assertEquals(2, registros)
        assertEquals(
            SituacaoDaVistoria.Incompleta(1, listOf("traseira")),
            fila2.naFila.value.getValue(chave).situacao,
        )

        // Um dado recusado é definitivo: a vistoria para como não enviada e não se tenta mais.
        val outra = vistoria.copy(estadiaId = "E2")
        // Every request is refused with 422, starting with the open request for the new estadia.
        val (fila3, _) = fila(backgroundScope, agendadas) { _, _ -> Resposta(422, """{"erro":"avarias_invalidas"}""") }
        fila3.guardar(outra, mapOf(PosicaoDaFoto.FRENTE to jpeg))
        // Reuses the first channel, whose first key was already consumed, so this receives E2's
        // key.
        val chave3 = agendadas.receive()
        assertEquals(ResultadoDoTrabalho.DESISTIR, fila3.enviar(chave3))
        assertTrue(fila3.naFila.value.getValue(chave3).situacao is SituacaoDaVistoria.NaoEnviada)
        pedidos.clear()
        // A second `enviar` on a given-up inspection returns DESISTIR again without any request.
        assertEquals(ResultadoDoTrabalho.DESISTIR, fila3.enviar(chave3))
        assertTrue(pedidos.isEmpty())
    }

    @Test
    fun `a abertura sem resposta é procurada na lista do servidor com o aparelho no cabeçalho`() = runTest {
        val agendadas = Channel<String>(Channel.UNLIMITED)
        var aberturas = 0
        val (fila, _) = fila(backgroundScope, agendadas) { pedido, _ ->
            val caminho = pedido.url.encodedPath
            when {
                // Any API call without the inspection's aparelhoId in this header fails with 403.
                // PUTs to storage are exempt.
                pedido.headers["X-Normetra-Dispositivo"] != "A1" && pedido.method != HttpMethod.Put ->
                    Resposta(403, """{"erro":"dispositivo_nao_autorizado"}""")
                pedido.method == HttpMethod.Put -> Resposta(200, "")
                // The first POST throws with no response at all; `aberturas` would count any later
                // POST, which would get 500.
                caminho.endsWith("/E1/vistorias") && pedido.method == HttpMethod.Post ->
                    if (aberturas++ == 0) throw java.io.IOException("servidor fora") else Resposta(500)
                // The GET of the list shows V1 from device A1, still in progress.
                caminho.endsWith("/E1/vistorias") ->
                    Resposta(200, """[{"id":"V1","dispositivo_id":"A1","momento":"entrada","status":"em_andamento","fotos":[]}]""")
                caminho.endsWith("/V1/envios") -> Resposta(200, """{"envios":[${envio("u1")}]}""")
                caminho.endsWith("/V1/fotos") -> Resposta(201)
                else -> Resposta(200, """{"status":"concluida","posicoes_faltantes":[]}""")
            }
        }
        fila.guardar(vistoria, mapOf(PosicaoDaFoto.FRENTE to jpeg))
        val chave = agendadas.receive()

        // The missing response makes the first round retryable.
        assertEquals(ResultadoDoTrabalho.TENTAR_DE_NOVO, fila.enviar(chave))
        assertEquals(ResultadoDoTrabalho.CONCLUIDO, fila.enviar(chave))
        // The second round found V1 in the list instead of posting again, so exactly one open
        // attempt was made.
        assertEquals(1, aberturas)
        assertEquals(SituacaoDaVistoria.Enviada(1), fila.naFila.value.getValue(chave).situacao)
    }
}
