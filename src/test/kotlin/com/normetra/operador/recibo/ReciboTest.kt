/*
 * Tests the receipt screen: the customer's name and document are saved on the server, then the
 * receipt is printed. A MockEngine serves the canned receipt on GET and a chosen status and body
 * on the PUT of the customer data, and records each PUT path and body. The print callback records
 * each document. Invalid documents are refused before anything is sent, and a server refusal shows
 * as an error with nothing printed.
 */
package com.normetra.operador.recibo

import com.normetra.auth.RedeParaLogin
import com.normetra.operador.impressao.ResultadoDaImpressao
import com.normetra.operador.mapa.comBanco
import com.normetra.sync.ClienteDaApi
import com.normetra.sync.Plataforma
import com.normetra.ticket.DocumentoImpresso
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Test

/**
 * Receipt body returned for every non-PUT request: a stay of ticket 000123 with a 20.00 charge
 * paid by pix.
 */
private const val RECIBO = """{"rede":{"nome":"Rede Teste"},
 "unidade":{"nome":"Centro","fuso_horario":"America/Sao_Paulo","razao_social":null,"cnpj":null,"telefone":null,
  "logradouro":null,"numero":null,"complemento":null,"bairro":null,"cidade":null,"uf":null,"cep":null},
 "estadia":{"numero_ticket":"000123","placa":"ABC1D23","veiculo":null,"entrada_em":"2025-03-01T10:00:00Z",
  "saida_em":"2025-03-01T12:00:00Z","treinamento":false},
 "cobranca":{"valor_bruto":"20.00","valor_descontos":"0.00","valor_total":"20.00","servicos":[]},
 "pagamentos":[{"meio":"pix","valor":"20.00"}],"tomador":{"nome":null,"documento":null},"qr":"https://v/x"}"""

class ReciboTest {
    /**
     * Each PUT path and body, plus every printed document. JUnit creates a new test instance per
     * test, so each test starts with empty lists.
     */
    private val enviados = mutableListOf<String>()
    private val impressos = mutableListOf<DocumentoImpresso>()

    /** O recibo como a MontagemDoOperador o monta, com o servidor respondendo [gravacao] ao PUT do tomador. */
    private fun CoroutineScope.recibo(banco: com.powersync.PowerSyncDatabase, gravacao: Pair<Int, String>): ReciboViewModel {
        val http = HttpClient(MockEngine { pedido ->
            val (status, corpo) = if (pedido.method == HttpMethod.Put) {
                enviados += "${pedido.url.encodedPath} ${String(pedido.body.toByteArray())}"
                gravacao
            } else {
                200 to RECIBO
            }
            respond(corpo, HttpStatusCode.fromValue(status), headersOf("Content-Type", "application/json"))
        })
        // Fixed bearer token; no sign-in takes place.
        val api = ClienteDaApi(http, "https://api.teste", Plataforma.LINUX, "1.0.0") { "token" }
        // Stay E9 in unit U1, with the receipt permission always granted. Printing always reports
        // success, and the clock is fixed at 12:05Z.
        return ReciboViewModel(
            this, this, "E9", "U1", PermissoesDoRecibo(flowOf(true), false),
            RecibosComServidor(ReciboLocal(banco, RedeParaLogin("rede", "Rede Teste", "t1")), ReciboNoServidor(api, "U1")),
            { documento, _ -> impressos += documento; ResultadoDaImpressao.Impresso },
            { Instant.parse("2025-03-01T12:05:00Z") },
        )
    }

    @Test
    fun `grava o nome e o CPF do cliente e imprime o recibo`() = runTest {
        comBanco { banco, escopo ->
            val vm = escopo.recibo(banco, 200 to "{}")
            // Editing waits until the receipt has loaded and printing is allowed.
            vm.estado.first { it.podeImprimir }
            vm.editarNome("  Maria   da Silva ")
            vm.editarDocumento("529.982.247-25")
            vm.imprimir()

            assertEquals("Recibo impresso.", vm.estado.first { it.resultado != null }.resultado?.mensagemDoRecibo)
            // The name is trimmed with inner spaces collapsed, and the CPF is sent as its 11
            // digits without punctuation.
            assertEquals(
                listOf("""/v1/unidades/U1/estadias/E9/recibo/tomador {"nome":"Maria da Silva","documento":"52998224725"}"""),
                enviados,
            )
            // The document is printed once, after the save succeeded.
            assertEquals(1, impressos.size)
        }
    }

    @Test
    fun `recusa o documento invalido antes de gravar e mostra a recusa do servidor`() = runTest {
        comBanco { banco, escopo ->
            val vm = escopo.recibo(banco, 422 to """{"erro":"nome_invalido"}""")
            vm.estado.first { it.podeImprimir }
            vm.editarNome("Maria")
            vm.editarDocumento("123.456.789-00")
            vm.imprimir()
            // The CPF is refused on the screen, so no PUT is sent and nothing is printed.
            assertEquals(DOCUMENTO_INVALIDO, vm.estado.first { it.erroDoDocumento != null }.erroDoDocumento)
            assertTrue(enviados.isEmpty() && impressos.isEmpty())

            // Um CNPJ válido vai ao servidor; a recusa dele aparece e nada é impresso.
            vm.editarDocumento("11.222.333/0001-81")
            // Waits for the state that has the new document, then checks that the document error
            // is gone.
            assertNull(vm.estado.first { it.cliente.documento.startsWith("11") }.erroDoDocumento)
            vm.imprimir()
            // The 422 body's nome_invalido code is shown as NOME_INVALIDO.
            assertEquals(NOME_INVALIDO, vm.estado.first { it.erro != null }.erro)
            // The PUT was sent this time, and the server's refusal stopped printing.
            assertEquals(1, enviados.size)
            assertTrue(impressos.isEmpty())
        }
    }
}
