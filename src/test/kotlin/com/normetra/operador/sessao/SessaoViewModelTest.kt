/*
 * Runs the login flow of SessaoViewModel together with NavegacaoDoOperador, wired as the operator
 * setup does, against a test HTTP server and a temporary profile folder. The server answers
 * network lookup, Firebase login and renewal, /v1/eu and, where a test adds it, the password
 * change. Each Montagem reads and writes the same preferences file with the same AES key, so
 * building a second one acts like reopening the program. The tests cover the network code, first
 * login with a PIN, a forced password change, resuming online or offline with the PIN, and logout
 * blocked by unsent records.
 */
package com.normetra.operador.sessao

import com.normetra.auth.ApiDaSessaoHttp
import com.normetra.operador.aparelho.AparelhoPronto
import com.normetra.operador.armazenamento.CifradorAesGcm
import com.normetra.operador.armazenamento.PastaDeArquivos
import com.normetra.operador.marca.ApiDaSessaoComAMarca
import com.normetra.operador.marca.BaixaDoLogo
import com.normetra.operador.marca.LogosGuardados
import com.normetra.operador.marca.MarcasDaRede
import com.normetra.operador.navegacao.EstadoDaSaida
import com.normetra.operador.navegacao.NavegacaoDoOperador
import com.normetra.operador.navegacao.Tela
import com.normetra.operador.sincronizacao.Unidade
import com.normetra.sync.ClienteDaApi
import com.normetra.sync.EsquemaLocal
import com.normetra.sync.LimpezaDaSaida
import com.normetra.sync.Plataforma
import com.normetra.windows.LOGIN_DO_FIREBASE
import com.normetra.windows.RENOVACAO_DO_FIREBASE
import com.normetra.windows.ServidorDeTeste
import com.normetra.windows.firebase.AutenticacaoFirebaseRest
import com.normetra.windows.firebase.LoginGuardado
import com.normetra.windows.idTokenPara
import com.normetra.windows.json
import com.normetra.windows.perfil.PreferenciasEmArquivo
import com.normetra.windows.texto
import com.powersync.DatabaseDriverFactory
import com.powersync.PowerSyncDatabase
import java.io.IOException
import java.nio.file.Files
import javax.crypto.KeyGenerator
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private const val API = "api.teste"

class SessaoViewModelTest {
    /**
     * Deleted by limpar after each test.
     */
    private val pasta = Files.createTempDirectory("sessao")
    /**
     * One random AES-256 key per test instance, shared by every Montagem. A later Montagem can
     * therefore decrypt the login and offline access stored by an earlier one.
     */
    private val chave = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
    private val servidor = ServidorDeTeste()
    /**
     * Read each time /v1/eu is answered, so a test can change it mid-flow, as the password-change
     * route does.
     */
    private var statusDoUsuario = "ativo"
    /**
     * The navigation calls these through lambdas at the moment it needs them, so a test can
     * replace them after building the Montagem.
     */
    private var envioPendente: suspend () -> Boolean = { false }
    private var aoEncerrar: suspend () -> Unit = {}
    private val unidade = Unidade("0190a000-0000-7000-8000-000000000001", "U1", "Unidade 1", "America/Sao_Paulo")

    init {
        servidor.responde("GET $API/v1/redes/centro/login", 200, """{"slug":"centro","nome":"Centro","tenant_id":"tenant-1"}""")
        servidor.responde("GET $API/v1/redes/errada/login", 404, """{"erro":"rede_desconhecida"}""")
        // Firebase login succeeds only for the passwords "certa" and "nova-senha". Any other
        // password gets INVALID_PASSWORD with status 400.
        servidor.rotas[LOGIN_DO_FIREBASE] = { pedido ->
            when (Json.parseToJsonElement(pedido.texto).jsonObject.getValue("password").jsonPrimitive.content) {
                "certa", "nova-senha" -> json(200, """{"idToken":"${idTokenPara("normetra-teste")}","refreshToken":"r1","expiresIn":"3600"}""")
                else -> json(400, """{"error":{"message":"INVALID_PASSWORD"}}""")
            }
        }
        // Renewal succeeds until a test replaces this route, which is what lets a second Montagem
        // resume the stored login.
        servidor.responde(RENOVACAO_DO_FIREBASE, 200, """{"id_token":"${idTokenPara("normetra-teste")}","refresh_token":"r1","expires_in":"3600"}""")
        servidor.rotas["GET $API/v1/eu"] = {
            json(200, """{"usuario":{"id":"u1","status":"$statusDoUsuario"},"somente_leitura":false}""")
        }
    }

    @AfterTest
    fun limpar() {
        pasta.toFile().deleteRecursively()
    }

    /** A sessão e a navegação montadas como na MontagemDoOperador, sobre a pasta do perfil do teste. */
    private inner class Montagem(escopo: CoroutineScope) {
        val agora = { Clock.System.now() }
        val preferencias = PreferenciasEmArquivo(pasta.resolve("preferencias.properties"))
        val cifrador = CifradorAesGcm { chave }
        val autenticacao = AutenticacaoFirebaseRest(servidor.http, "chave-api", "normetra-teste", LoginGuardado(preferencias, cifrador), agora)
        val api = ClienteDaApi(servidor.http, "https://$API", Plataforma.LINUX, "1.0.0", autenticacao)
        val marcas = MarcasDaRede(LogosGuardados(preferencias, PastaDeArquivos(pasta.resolve("marca").toFile())), BaixaDoLogo(servidor.http)::baixar, escopo, Dispatchers.IO)
        val acesso = AcessoSemInternet(CofreDoAcesso(preferencias, cifrador), agora, Dispatchers.Default)
        /**
         * lateinit breaks the cycle: navigation's encerrar calls sessao.encerrar, and sessao is
         * built afterwards from navigation's methods. The lambda only runs after init has assigned
         * sessao. aoEncerrar runs before the session is ended.
         */
        lateinit var sessao: SessaoViewModel
        val navegacao = NavegacaoDoOperador(
            escopo = escopo,
            conectarSync = {},
            temEnvioPendente = { envioPendente() },
            encerrar = { aoEncerrar(); sessao.encerrar() },
            appDesatualizado = api.desatualizado,
        )

        init {
            sessao = SessaoViewModel(escopo, ApiDaSessaoComAMarca(ApiDaSessaoHttp(api), marcas), autenticacao, preferencias, acesso, navegacao::entrouSemInternet, navegacao::autenticado)
        }

        /**
         * Waits for the first step of type T that is not busy. This skips intermediate states
         * while a request is in flight.
         */
        suspend inline fun <reified T : EtapaDaEntrada> ate(): T = sessao.etapa.first { it is T && !it.ocupado } as T
    }

    /** Código, e-mail e senha (errada e certa), PIN e unidade: a primeira entrada neste computador. */
    private suspend fun TestScope.primeiraEntrada(): Montagem {
        val montagem = Montagem(backgroundScope)
        montagem.sessao.mudarCodigo("centro")
        montagem.sessao.continuar()
        montagem.ate<EtapaDaEntrada.Credenciais>()
        montagem.sessao.mudarEmail(" ana@centro.example ")
        montagem.sessao.mudarSenha("errada")
        montagem.sessao.entrar()
        // The Firebase 400 response surfaces as this message.
        assertEquals("E-mail ou senha incorretos.", montagem.sessao.etapa.first { it.erro != null }.erro)
        montagem.sessao.mudarSenha("certa")
        montagem.sessao.entrar()
        montagem.ate<EtapaDaEntrada.CadastroDoPin>()
        // The letter in "12a3456" does not count. The confirmation "123456" below matches it, and
        // the offline PIN "123456" is accepted later.
        montagem.sessao.mudarPin("12a3456")
        montagem.sessao.mudarConfirmacaoDoPin("123457")
        montagem.sessao.cadastrarPin()
        assertEquals("Os PINs não conferem.", montagem.sessao.etapa.first { it.erro != null }.erro)
        montagem.sessao.mudarConfirmacaoDoPin("123456")
        montagem.sessao.cadastrarPin()
        montagem.ate<EtapaDaEntrada.Autenticado>()
        // After the PIN, navigation asks for the device. Storing it and reporting it ready moves
        // to Início.
        assertIs<Tela.Aparelho>(montagem.navegacao.tela.value)
        val aparelho = AparelhoPronto(unidade, Uuid.random(), "PC-1")
        montagem.acesso.guardarAparelho(aparelho)
        montagem.navegacao.aparelhoPronto(aparelho)
        return montagem
    }

    @Test
    fun `o codigo da rede conhecido leva ao login e o desconhecido mostra o erro`() = runTest {
        val montagem = Montagem(backgroundScope)
        montagem.sessao.mudarCodigo(" Errada ")
        montagem.sessao.continuar()
        // " Errada " reaches the 404 route for "errada". The failed lookup leaves no rede_slug
        // saved.
        assertEquals("Rede não encontrada. Confira o código.", montagem.sessao.etapa.first { it.erro != null }.erro)
        assertNull(montagem.preferencias.ler("rede_slug"))

        montagem.sessao.mudarCodigo("Centro")
        montagem.sessao.continuar()
        assertEquals("tenant-1", montagem.ate<EtapaDaEntrada.Credenciais>().rede.tenantId)
        assertEquals("centro", montagem.preferencias.ler("rede_slug"))
        // The public lookup carries the platform header but no Authorization.
        val pedido = servidor.pedidosA("GET $API/v1/redes/centro/login").single()
        assertEquals("linux", pedido.headers["X-Normetra-Plataforma"])
        assertNull(pedido.headers["Authorization"])
    }

    @Test
    fun `entra com e-mail e senha, cadastra o PIN e segue para o aparelho`() = runTest {
        val montagem = primeiraEntrada()
        // /v1/eu is called exactly once, with the Firebase idToken as bearer.
        assertEquals("Bearer ${idTokenPara("normetra-teste")}", servidor.pedidosA("GET $API/v1/eu").single().headers["Authorization"])
        assertNotNull(montagem.preferencias.ler("acesso_sem_internet_cifrado"))
        assertIs<Tela.Inicio>(montagem.navegacao.tela.value)
    }

    @Test
    fun `no primeiro acesso troca a senha e entra de novo com ela`() = runTest {
        // A "convidado" user is sent to the password change. The route checks the body and then
        // flips the status to "ativo". The two Firebase logins counted below are the first login
        // and the new login with the new password.
        statusDoUsuario = "convidado"
        servidor.rotas["POST $API/v1/eu/senha"] = { pedido ->
            assertEquals("""{"senha":"nova-senha"}""", pedido.texto)
            statusDoUsuario = "ativo"
            json(204, "")
        }
        val montagem = Montagem(backgroundScope)
        montagem.sessao.mudarCodigo("centro")
        montagem.sessao.continuar()
        montagem.ate<EtapaDaEntrada.Credenciais>()
        montagem.sessao.mudarEmail("ana@centro.example")
        montagem.sessao.mudarSenha("certa")
        montagem.sessao.entrar()
        montagem.ate<EtapaDaEntrada.TrocaDeSenha>()
        montagem.sessao.mudarSenhaNova("nova-senha")
        montagem.sessao.mudarConfirmacao("outra")
        montagem.sessao.trocarSenha()
        assertEquals("As senhas não conferem.", montagem.sessao.etapa.first { it.erro != null }.erro)
        montagem.sessao.mudarConfirmacao("nova-senha")
        montagem.sessao.trocarSenha()

        montagem.ate<EtapaDaEntrada.CadastroDoPin>()
        assertEquals(2, servidor.pedidosA(LOGIN_DO_FIREBASE).size)
        assertEquals(1, servidor.pedidosA("POST $API/v1/eu/senha").size)
    }

    @Test
    fun `retoma a sessao guardada e, sem internet, entra com o PIN`() = runTest {
        primeiraEntrada()

        // Reaberto com internet: a rede guardada e o login guardado entram sozinhos.
        val comInternet = Montagem(backgroundScope)
        // A fresh Montagem on the same folder resumes without typing: the stored network and
        // renewed login lead to Autenticado, then to Aparelho.
        assertEquals("centro", comInternet.ate<EtapaDaEntrada.Autenticado>().rede.slug)
        assertIs<Tela.Aparelho>(comInternet.navegacao.tela.value)

        // Reaberto sem internet: pede o PIN e, com ele, vai direto ao Início.
        servidor.rotas[RENOVACAO_DO_FIREBASE] = { throw IOException("sem rede") }
        val semInternet = Montagem(backgroundScope)
        semInternet.ate<EtapaDaEntrada.PinSemInternet>()
        semInternet.sessao.mudarPin("000000")
        semInternet.sessao.entrarComPin()
        // One wrong PIN leaves 4 attempts.
        assertEquals("PIN incorreto. Restam 4 tentativas.", semInternet.sessao.etapa.first { it.erro != null }.erro)
        semInternet.sessao.mudarPin("123456")
        semInternet.sessao.entrarComPin()
        semInternet.ate<EtapaDaEntrada.Autenticado>()
        // Offline entry goes straight to Início using the device stored by guardarAparelho.
        assertEquals(unidade, assertIs<Tela.Inicio>(semInternet.navegacao.tela.value).aparelho.unidade)
    }

    @Test
    fun `sair e recusado enquanto ha envio pendente e depois apaga o acesso`() = runTest {
        // A real PowerSync database in the temporary folder. The row inserted into estadias
        // becomes a pending upload transaction, which is what envioPendente looks for.
        val banco = PowerSyncDatabase(DatabaseDriverFactory(), EsquemaLocal.schema, "t.db", dbDirectory = pasta.toString())
        try {
            envioPendente = { banco.getNextCrudTransaction() != null }
            val montagem = primeiraEntrada()
            aoEncerrar = { LimpezaDaSaida.limpar(banco, montagem.agora()) }
            banco.execute("INSERT INTO estadias (id, unidade_id, placa) VALUES ('e1', ?, 'ABC1D23')", listOf(unidade.id))

            montagem.navegacao.sair()
            // Skips the transient Saindo state. With an upload pending, logout stops at
            // EnvioPendente and the screen stays on Início.
            val pendente = assertIs<EstadoDaSaida.EnvioPendente>(montagem.navegacao.saida.first { it !is EstadoDaSaida.Saindo })
            assertEquals("Há registros ainda não enviados ao servidor. Aguarde a conexão para sair.", pendente.aviso)
            assertIs<Tela.Inicio>(montagem.navegacao.tela.value)

            // Completing the pending transaction leaves nothing to send, so the second sair goes
            // through.
            banco.getNextCrudTransaction()!!.complete(null)
            montagem.navegacao.sair()
            montagem.navegacao.tela.first { it == Tela.Entrada }
            // Logout keeps the network code but removes the stored offline access and the Firebase
            // refresh token.
            assertEquals("centro", montagem.ate<EtapaDaEntrada.Credenciais>().rede.slug)
            assertNull(montagem.preferencias.ler("acesso_sem_internet_cifrado"))
            assertNull(montagem.preferencias.ler("firebase_refresh_token_cifrado"))
        } finally {
            banco.close()
        }
    }
}
