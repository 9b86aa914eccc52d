/*
 * Runs the HTTP session API over a Ktor MockEngine that records every request and answers with
 * whatever status and JSON body were set last, or throws an IOException to simulate a lost
 * connection. Each test builds a Servidor, chains responde to set the reply, calls one API method
 * and checks both the typed result and the recorded request: URL, headers or body. The fields are
 * mutable and read on every request, so within a test the order of responde, semRede and token
 * changes decides what each later call sees.
 */
package com.normetra.auth

import com.normetra.sync.ClienteDaApi
import com.normetra.sync.Plataforma
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.test.runTest

/** A API da sessão como o app a monta, sobre um servidor de mentira que responde [status] e [corpo]. */
private class Servidor(var token: String? = "token") {
    /**
     * status and corpo are read again on each request, so changing them between two calls affects
     * only the calls made after the change.
     */
    var status = HttpStatusCode.OK
    var corpo = "{}"
    /**
     * When true, the engine throws only after adding the request to pedidos, so a call that fails
     * this way still shows up as sent.
     */
    var semRede = false
    val pedidos = mutableListOf<HttpRequestData>()
    /**
     * The token lambda reads the mutable token field on every request, which lets a test set it to
     * null partway through and see the effect on the next call.
     */
    val api = ApiDaSessaoHttp(
        ClienteDaApi(
            HttpClient(MockEngine { pedido ->
                pedidos += pedido
                if (semRede) throw IOException("sem rede")
                respond(corpo, status, headersOf("Content-Type", "application/json"))
            }),
            "https://api.normetra.example",
            Plataforma.WINDOWS,
            "1.2.3",
        ) { token },
    )

    /**
     * Returns this same Servidor, so a test can write servidor.responde(...).api.call() as one
     * expression; corpo defaults to an empty JSON object.
     */
    fun responde(status: HttpStatusCode, corpo: String = "{}") = apply { this.status = status; this.corpo = corpo }
}

class ApiDaSessaoHttpTest {

    @Test
    fun `encontra a rede pelo codigo sem mandar o token`() = runTest {
        // The reply has a blank logo_escuro and a number in cor_secundaria; the expected
        // MarcaDaRede shows both read as null, while the parse still succeeds.
        val servidor = Servidor().responde(
            HttpStatusCode.OK,
            """{"slug":"centro","nome":"Rede Centro","tenant_id":"t-1","marca":{"logo_claro":"https://l/c.png","logo_escuro":" "},"cor_primaria":"#112233","cor_secundaria":7}""",
        )
        val rede = servidor.api.loginDaRede("centro")
        assertEquals(
            ResultadoDaRede.Encontrada(RedeParaLogin("centro", "Rede Centro", "t-1", MarcaDaRede("https://l/c.png", null, "#112233", null))),
            rede,
        )
        // single() also fails the test unless exactly one request was sent.
        val pedido = servidor.pedidos.single()
        assertEquals("https://api.normetra.example/v1/redes/centro/login", pedido.url.toString())
        // The lookup by code must go out without an Authorization header, even though the token
        // lambda returns "token" here.
        assertNull(pedido.headers["Authorization"])
        assertEquals("windows", pedido.headers["X-Normetra-Plataforma"])
        assertEquals("1.2.3", pedido.headers["X-Normetra-Versao"])
        // Sem marca, o logo antigo da raiz serve de logo claro.
        servidor.responde(HttpStatusCode.OK, """{"slug":"c","nome":"C","tenant_id":"t","logo_url":"https://l/a.png"}""")
        assertEquals(MarcaDaRede("https://l/a.png", null), (servidor.api.loginDaRede("c") as ResultadoDaRede.Encontrada).rede.marca)
    }

    @Test
    fun `status do login da rede viram resultados`() = runTest {
        val servidor = Servidor()
        // The statuses map as follows: 404 gives Desconhecida, 503 gives Indisponivel, 500 gives
        // Falha carrying the code, and an IOException gives SemConexao.
        assertEquals(ResultadoDaRede.Desconhecida, servidor.responde(HttpStatusCode.NotFound).api.loginDaRede("x"))
        assertEquals(ResultadoDaRede.Indisponivel, servidor.responde(HttpStatusCode.ServiceUnavailable).api.loginDaRede("x"))
        assertEquals(ResultadoDaRede.Falha(500), servidor.responde(HttpStatusCode.InternalServerError).api.loginDaRede("x"))
        servidor.semRede = true
        assertEquals(ResultadoDaRede.SemConexao, servidor.api.loginDaRede("x"))
        // Uma barra no código não abre outro caminho.
        servidor.api.loginDaRede("a/b")
        // encodedPath is compared raw, so the slash must arrive percent-encoded as %2F inside a
        // single path segment.
        assertEquals("/v1/redes/a%2Fb/login", servidor.pedidos.last().url.encodedPath)
    }

    @Test
    fun `eu le o usuario e o convidado vai trocar a senha`() = runTest {
        val servidor = Servidor().responde(
            HttpStatusCode.OK,
            """{"usuario":{"id":"u-1","status":"convidado"},"somente_leitura":false,"permissoes_rede":["caixa.abrir"],"permissoes_unidades":{"un-1":["estadia.entrada"]}}""",
        )
        // The cast fails the test if the result is anything other than Ok.
        val eu = (servidor.api.eu() as ResultadoDoEu.Ok).eu
        assertEquals(Eu("u-1", StatusDoUsuario.CONVIDADO, false, setOf("caixa.abrir"), mapOf("un-1" to setOf("estadia.entrada"))), eu)
        assertEquals(ProximoPasso.TROCAR_A_SENHA, eu.proximoPasso)
        assertEquals("Bearer token", servidor.pedidos.single().headers["Authorization"])
        // caixa.abrir comes only from permissoes_rede yet is granted in un-1, while
        // estadia.entrada is granted only for un-1 and so is refused for un-2.
        assertEquals(true, eu.temPermissao("un-1", "caixa.abrir") && !eu.temPermissao("un-2", "estadia.entrada"))
        // This reply has no permission fields at all and must still parse to Ok; the status
        // suspenso leads to SEM_ACESSO.
        servidor.responde(HttpStatusCode.OK, """{"usuario":{"id":"u-1","status":"suspenso"},"somente_leitura":true}""")
        assertEquals(ProximoPasso.SEM_ACESSO, (servidor.api.eu() as ResultadoDoEu.Ok).eu.proximoPasso)
    }

    @Test
    fun `eu recusado, ilegivel, sem rede ou sem usuario`() = runTest {
        val servidor = Servidor()
        // A 401 with an erro field becomes Recusado, carrying both the status and the error code.
        assertEquals(ResultadoDoEu.Recusado(401, "token_invalido"), servidor.responde(HttpStatusCode.Unauthorized, """{"erro":"token_invalido"}""").api.eu())
        // A 200 whose usuario lacks status cannot be read and is reported as SemConexao, the same
        // result as a network failure.
        assertEquals(ResultadoDoEu.SemConexao, servidor.responde(HttpStatusCode.OK, """{"usuario":{"id":"u"}}""").api.eu())
        servidor.semRede = true
        assertEquals(ResultadoDoEu.SemConexao, servidor.api.eu())
        // With no token, eu() returns SemUsuario without sending anything: the request count taken
        // before the call is unchanged after it.
        servidor.token = null
        val pedidos = servidor.pedidos.size
        assertEquals(ResultadoDoEu.SemUsuario, servidor.api.eu())
        assertEquals(pedidos, servidor.pedidos.size)
    }

    @Test
    fun `troca de senha so e aceita com 204`() = runTest {
        val servidor = Servidor()
        // Only 204 counts as a completed change, and the body is a JSON object with the new
        // password under senha.
        assertEquals(ResultadoDaTroca.Trocada, servidor.responde(HttpStatusCode.NoContent, "").api.trocarSenha("nova-senha"))
        assertEquals("""{"senha":"nova-senha"}""", (servidor.pedidos.single().body as TextContent).text)
        // A 200 is still a refusal; the error code is null because the body has no erro field.
        assertEquals(ResultadoDaTroca.Recusada(200, null), servidor.responde(HttpStatusCode.OK).api.trocarSenha("x"))
        // A 409 carrying primeiro_acesso_concluido has its own result instead of Recusada, while
        // other errors such as the 400 below keep both status and code.
        assertEquals(
            ResultadoDaTroca.PrimeiroAcessoConcluido,
            servidor.responde(HttpStatusCode.Conflict, """{"erro":"primeiro_acesso_concluido"}""").api.trocarSenha("x"),
        )
        assertEquals(ResultadoDaTroca.Recusada(400, "senha_fraca"), servidor.responde(HttpStatusCode.BadRequest, """{"erro":"senha_fraca"}""").api.trocarSenha("x"))
    }
}
