/*
 * Exercises the REST sign-in against mocked Firebase endpoints: password sign-in with tenant and
 * API key, refusal of tokens whose audience is another project, and refresh of the stored token.
 * The refresh token persists encrypted in a preferences file through LoginGuardado, with an
 * AES-GCM cipher over a random 256-bit key. A mutable clock lets a test move time forward so the
 * cached id token needs renewing.
 */
package com.normetra.windows.firebase

import com.normetra.auth.ResultadoDoLogin
import com.normetra.operador.armazenamento.CifradorAesGcm
import com.normetra.windows.LOGIN_DO_FIREBASE
import com.normetra.windows.RENOVACAO_DO_FIREBASE
import com.normetra.windows.ServidorDeTeste
import com.normetra.windows.idTokenPara
import com.normetra.windows.json
import com.normetra.windows.perfil.PreferenciasEmArquivo
import com.normetra.windows.texto
import io.ktor.client.request.forms.FormDataContent
import java.io.IOException
import java.nio.file.Files
import javax.crypto.KeyGenerator
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class AutenticacaoFirebaseRestTest {
    private val pasta = Files.createTempDirectory("firebase")
    private val preferencias = PreferenciasEmArquivo(pasta.resolve("preferencias.properties"))
    private val chave = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
    private val guarda = LoginGuardado(preferencias, CifradorAesGcm { chave })
    private val servidor = ServidorDeTeste()
    /**
     * The clock each AutenticacaoFirebaseRest reads through its lambda; tests advance it to force
     * a refresh.
     */
    private var agora = Instant.parse("2025-01-15T12:00:00Z")

    /**
     * Every call builds a new instance over the same store and server, which models reopening the
     * app. Only what guarda persisted carries over.
     */
    private fun autenticacao() = AutenticacaoFirebaseRest(servidor.http, "chave-api", "normetra-teste", guarda) { agora }

    @AfterTest
    fun limpar() {
        pasta.toFile().deleteRecursively()
    }

    /**
     * The route answers by password: "certa" succeeds with a token for aud and a 3600-second
     * lifetime, "demais" returns the too-many-attempts message, and anything else returns invalid
     * credentials.
     */
    private fun loginDevolve(aud: String) {
        servidor.rotas[LOGIN_DO_FIREBASE] = { pedido ->
            val senha = Json.parseToJsonElement(pedido.texto).jsonObject.getValue("password").jsonPrimitive.content
            when (senha) {
                "certa" -> json(200, """{"idToken":"${idTokenPara(aud)}","refreshToken":"r1","expiresIn":"3600"}""")
                "demais" -> json(400, """{"error":{"message":"TOO_MANY_ATTEMPTS_TRY_LATER : Access to this account has been temporarily disabled"}}""")
                else -> json(400, """{"error":{"message":"INVALID_LOGIN_CREDENTIALS"}}""")
            }
        }
    }

    @Test
    fun `entra com a senha certa e recusa a errada e o excesso de tentativas`() = runTest {
        loginDevolve("normetra-teste")
        val autenticacao = autenticacao()

        assertEquals(ResultadoDoLogin.Entrou, autenticacao.entrar("tenant-1", "a@b.c", "certa"))
        // Exactly one request was sent. It carries the API key as a query parameter and the tenant
        // in the JSON body.
        val pedido = servidor.pedidos.single()
        assertEquals("chave-api", pedido.url.parameters["key"])
        assertEquals("tenant-1", Json.parseToJsonElement(pedido.texto).jsonObject.getValue("tenantId").jsonPrimitive.content)
        assertEquals(idTokenPara("normetra-teste"), autenticacao.idToken())
        assertEquals("r1", guarda.ler())
        // The stored preference holds only the encrypted form, so the raw refresh token "r1" must
        // not appear inside it.
        assertTrue("r1" !in preferencias.ler("firebase_refresh_token_cifrado")!!)

        assertEquals(ResultadoDoLogin.CredenciaisInvalidas, autenticacao.entrar("tenant-1", "a@b.c", "errada"))
        assertEquals(ResultadoDoLogin.MuitasTentativas, autenticacao.entrar("tenant-1", "a@b.c", "demais"))
    }

    @Test
    fun `um token de outro projeto nao entra`() = runTest {
        loginDevolve("outro-projeto")
        val autenticacao = autenticacao()

        // A well-formed token for another project gives Falha, and nothing is persisted or cached.
        assertEquals(ResultadoDoLogin.Falha, autenticacao.entrar("tenant-1", "a@b.c", "certa"))
        assertNull(guarda.ler())
        assertNull(autenticacao.idToken())
    }

    @Test
    fun `renova o token guardado e a recusa da renovacao encerra o login`() = runTest {
        loginDevolve("normetra-teste")
        autenticacao().entrar("tenant-1", "a@b.c", "certa")
        // The refresh route checks the form body for the grant type and the stored token r1. It
        // then answers with snake_case field names, unlike sign-in.
        servidor.rotas[RENOVACAO_DO_FIREBASE] = { pedido ->
            val form = (pedido.body as FormDataContent).formData
            assertEquals("refresh_token", form["grant_type"])
            assertEquals("r1", form["refresh_token"])
            json(200, """{"id_token":"t2","refresh_token":"r2","expires_in":"3600"}""")
        }

        // Depois de reabrir, só o refreshToken guardado existe: renova na primeira chamada.
        val reaberta = autenticacao()
        // The first idToken call on a fresh instance refreshes and stores r2. The second returns
        // the cached t2, so only one refresh request is counted.
        assertEquals("t2", reaberta.idToken())
        assertEquals("r2", guarda.ler())
        assertEquals("t2", reaberta.idToken())
        assertEquals(1, servidor.pedidosA(RENOVACAO_DO_FIREBASE).size)

        // Perto de expirar, renova de novo: uma falha do servidor é erro de rede; 400 é login perdido.
        agora += 56.minutes
        servidor.responde(RENOVACAO_DO_FIREBASE, 503)
        // A 503 surfaces as IOException and keeps r2 stored, so a later call can try again.
        assertFailsWith<IOException> { reaberta.idToken() }
        assertEquals("r2", guarda.ler())
        servidor.responde(RENOVACAO_DO_FIREBASE, 400, """{"error":{"message":"TOKEN_EXPIRED"}}""")
        // A 400 ends the login: idToken returns null and the stored token is erased. The next call
        // then sends no request, so the count stays at three: the first refresh, the 503 and the
        // 400.
        assertNull(reaberta.idToken())
        assertNull(guarda.ler())
        assertNull(reaberta.idToken())
        assertEquals(3, servidor.pedidosA(RENOVACAO_DO_FIREBASE).size)
    }
}
