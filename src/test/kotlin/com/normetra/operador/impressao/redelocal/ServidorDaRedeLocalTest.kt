/*
 * Tests the HTTP server through which phones on the local network pair with this computer and send
 * tickets to print. The class starts a server on a free port, with a pairing session and a
 * paired-phone store driven by the mutable clock agora, and keeps printed and refused requests in
 * lists. The real phone client talks to it over OkHttp. Pairing uses a one-time code from
 * SessaoDePareamento, and later requests are signed, so a bad signature goes to the refusal
 * callback. The last test pairs with no code: the phone is a unit device whose public key the
 * server reads from the database.
 */
package com.normetra.operador.impressao.redelocal

import com.normetra.auth.RedeParaLogin
import com.normetra.cripto.Cripto
import com.normetra.operador.aparelho.AparelhoPronto
import com.normetra.operador.armazenamento.CifradorAesGcm
import com.normetra.operador.impressao.AparelhosDaUnidade
import com.normetra.operador.impressao.EmissaoDoTicket
import com.normetra.operador.impressao.MotivoDaRecusa
import com.normetra.operador.impressao.OrigemDoPedido
import com.normetra.operador.impressao.PedidoRecusado
import com.normetra.operador.mapa.PreferenciasEmMemoria
import com.normetra.operador.mapa.comBanco
import com.normetra.operador.mapa.inserir
import com.normetra.operador.patio.HorarioDaUnidade
import com.normetra.operador.sincronizacao.Unidade
import com.normetra.windows.ChaveDoCelularDoAtendimento
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import javax.crypto.spec.SecretKeySpec
import kotlin.io.encoding.Base64
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class ServidorDaRedeLocalTest {
    /**
     * A var, so a test can move time past the validity of the code.
     */
    private var agora = Instant.parse("2025-03-01T12:00:00Z")
    /**
     * The session and the server read the same clock.
     */
    private val sessao = SessaoDePareamento({ agora })
    private val celulares = CelularesPareados(PreferenciasEmMemoria(), CifradorAesGcm { SecretKeySpec(ByteArray(32) { 7 }, "AES") })
    private val impressos = mutableListOf<PedidoPelaRedeLocal>()
    private val recusados = mutableListOf<PedidoRecusado>()

    // Sobe o servidor dos celulares numa porta livre, como atenderOsCelulares faz na 47680.
    private val servidor = ServidorHttpDaRedeLocal(
        ServidorDaRedeLocal(
            { WindowsDaRedeLocal("W1", "Caixa 1") }, sessao, celulares,
            { pedido -> impressos += pedido; RespostaDaImpressaoNaRede(pedido.pedidoId, true) },
            { recusados += it }, { agora }, { null }, { ByteArray(32) { 1 } },
        ),
        porta = 0,
    )
    /**
     * With porta = 0 the server picks a free port, and iniciar returns it.
     */
    private val porta = servidor.iniciar()
    private val http = HttpClient(OkHttp)
    /**
     * The client plays the part of the phone.
     */
    private val celular = ClienteDaRedeLocal(http)

    @AfterEach
    fun parar() {
        // Runs after each test: closes the client, then stops the class server.
        http.close()
        servidor.parar()
    }

    /**
     * Pairs as phone CEL1 and blocks until the server answers.
     */
    private fun parear(codigo: String) = runBlocking { celular.parear("127.0.0.1", porta, codigo, "CEL1", "Moto G") }

    /**
     * A sample ticket used as the payload of every print request.
     */
    private val ticket = EmissaoDoTicket(
        RedeParaLogin("rede", "Rede Teste", "t1"),
        AparelhoPronto(Unidade("U1", "01", "Centro", "America/Sao_Paulo"), Uuid.random(), "PC1"),
        HorarioDaUnidade("America/Sao_Paulo") { agora }, { ByteArray(32) { 1 } },
    ).exemplo(agora)

    @Test
    fun `o celular pareia pelo codigo, imprime o ticket e confere o computador`() {
        // Before a code is opened, any code gets SemCodigoAberto rather than CodigoErrado.
        assertEquals(ResultadoDoPareamento.SemCodigoAberto, parear("0000000000"))
        val codigo = sessao.abrir().codigo

        // A successful pairing returns the computer's id and name, which later calls need.
        val pareado = assertIs<ResultadoDoPareamento.Pareado>(parear(codigo)).windows
        assertEquals("W1" to "Caixa 1", pareado.windowsId to pareado.nome)
        assertEquals(listOf("CEL1"), celulares.celulares.value.map { it.celularId })
        // The code is single use: after one pairing the session is closed.
        assertNull(sessao.atual())

        val pedido = PedidoPelaRedeLocal("P1", "CEL1", "E1", OrigemDoPedido.ENTRADA, null, ticket)
        // Signed with what pairing produced; the server's print callback answers with the same
        // pedidoId.
        val resposta = runBlocking { celular.imprimir(pareado, pedido) }
        assertEquals(RespostaDaImpressaoNaRede("P1", true), resposta)
        assertEquals(ticket.placa, impressos.single().ticket?.placa)
        // conferir confirms the paired computer at that address.
        assertTrue(runBlocking { celular.conferir(pareado, "127.0.0.1", porta, "CEL1") })

        // Assinado com outra chave: recusado e registrado.
        val impostor = WindowsPareado("W1", "Caixa 1", "127.0.0.1", porta, ByteArray(32))
        // A refused request returns null and reaches the refusal callback, so the print list still
        // holds only P1.
        assertNull(runBlocking { celular.imprimir(impostor, pedido.copy(pedidoId = "P2")) })
        assertEquals(MotivoDaRecusa.ASSINATURA_INVALIDA, recusados.single().motivo)
        assertEquals(1, impressos.size)
    }

    @Test
    fun `o codigo fecha depois de cinco erros ou de dez minutos`() {
        var codigo = sessao.abrir().codigo
        // Each of the TENTATIVAS wrong attempts is answered with CodigoErrado.
        repeat(SessaoDePareamento.TENTATIVAS) {
            assertEquals(ResultadoDoPareamento.CodigoErrado, parear("ZZZZZZZZZZ"))
        }
        // After that many errors the session is closed, so even the right code finds no open code.
        assertEquals(ResultadoDoPareamento.SemCodigoAberto, parear(codigo))

        codigo = sessao.abrir().codigo
        // Moves the clock one minute past VALIDADE.
        agora += SessaoDePareamento.VALIDADE + 1.minutes
        assertEquals(ResultadoDoPareamento.SemCodigoAberto, parear(codigo))
        // Neither closed code paired a phone.
        assertTrue(celulares.celulares.value.isEmpty())
    }

    @Test
    fun `o celular registrado na unidade imprime assinando com a chave do aparelho`() = runTest {
        comBanco { banco, _ ->
            val semente = ByteArray(32) { 9 }
            banco.inserir(
                "dispositivos", "id" to "CEL2", "unidade_id" to "U1", "tipo" to "celular", "ativo" to 1,
                "chave_publica" to Base64.encode(Cripto.chavePublicaEd25519(semente)),
            )
            // A chave do celular vem dos aparelhos da unidade, como a MontagemDoOperador a passa.
            val doAparelho = ServidorHttpDaRedeLocal(
                ServidorDaRedeLocal(
                    { WindowsDaRedeLocal("W1", "Caixa 1") }, sessao, celulares,
                    { pedido -> impressos += pedido; RespostaDaImpressaoNaRede(pedido.pedidoId, true) },
                    { recusados += it }, { agora },
                    ChaveDoCelularDoAtendimento(AparelhosDaUnidade(banco, "U1")), { ByteArray(32) { 1 } },
                ),
                porta = 0,
            )
            // The phone signs with the device seed and expects the computer's public key derived
            // from the same 32 bytes the server receives as its last argument.
            val destino = DestinoDaRedeLocal("W1", AssinaturaPeloAparelho(semente, Cripto.chavePublicaEd25519(ByteArray(32) { 1 })))
            try {
                val pedido = PedidoPelaRedeLocal("P3", "CEL2", "E1", OrigemDoPedido.ENTRADA, null, ticket)
                // Fora do relógio virtual do teste, para o prazo da chamada ser o de verdade.
                val resposta = withContext(Dispatchers.IO) {
                    // Starts the second server and sends the request to the port it returns.
                    celular.imprimir(destino, EnderecoNaRede("127.0.0.1", doAparelho.iniciar()), pedido)
                }
                assertEquals(RespostaDaImpressaoNaRede("P3", true), resposta)
                // The signature was accepted, so nothing was refused.
                assertTrue(recusados.isEmpty())
            } finally {
                // Stops this extra server; the class server is stopped in parar.
                doAparelho.parar()
            }
        }
    }
}
