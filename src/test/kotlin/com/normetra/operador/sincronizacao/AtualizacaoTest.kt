/*
 * Checks Atualizacao, the manual refresh on the Início screen. The navigation is set up as
 * authenticated with a device. The sync progress flow, the reconnect step and the clock are all
 * controlled by the test, and /v1/eu is served by a test HTTP server. A refresh reconnects,
 * queries the server and waits for a sync completed no earlier than the request. It then updates
 * the user in the navigation, ends the session on 401, or reports a failure warning. The tests
 * move sincronizadoEm on the shared progress flow to mark when the sync finished.
 */
package com.normetra.operador.sincronizacao

import com.normetra.auth.ApiDaSessaoHttp
import com.normetra.auth.Eu
import com.normetra.auth.RedeParaLogin
import com.normetra.auth.StatusDoUsuario
import com.normetra.operador.aparelho.AparelhoPronto
import com.normetra.operador.navegacao.NavegacaoDoOperador
import com.normetra.operador.navegacao.Tela
import com.normetra.operador.sessao.SessaoAutenticada
import com.normetra.sync.ClienteDaApi
import com.normetra.sync.Plataforma
import com.normetra.windows.AtualizacaoAtualizarUsuario
import com.normetra.windows.AtualizacaoFusoHorario
import com.normetra.windows.AtualizacaoSair
import com.normetra.windows.ServidorDeTeste
import com.powersync.PowerSyncException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest

private const val EU = "GET api.teste/v1/eu"

class AtualizacaoTest {
    private val agora = Instant.parse("2025-01-15T12:00:00Z")
    private val servidor = ServidorDeTeste()
    /**
     * Shared with every Atualizacao built here. Setting sincronizadoEm tells it that a sync
     * finished, and when.
     */
    private val progresso = MutableStateFlow(ProgressoDoSync(true, false, false, false, null))
    /**
     * Counts calls to the navigation's encerrar, to tell a session end apart from a warning.
     */
    private var encerradas = 0
    private var reconectar: suspend () -> Unit = {}

    /** A navegação no Início e a atualização montadas como na MontagemDoOperador. */
    private fun montar(escopo: CoroutineScope): Pair<NavegacaoDoOperador, Atualizacao> {
        // Arguments in order: no sync connection, no pending upload, a counting encerrar, and an
        // app that is not outdated.
        val navegacao = NavegacaoDoOperador(escopo, {}, { false }, { encerradas++ }, MutableStateFlow(false))
        val sessao = SessaoAutenticada(RedeParaLogin("centro", "Centro", "tenant-1"), Eu("u1", StatusDoUsuario.ATIVO, false))
        // Authenticated, then the device ready, puts the navigation on Início, which is the screen
        // the new user is written into.
        navegacao.autenticado(sessao)
        navegacao.aparelhoPronto(AparelhoPronto(Unidade("un-1", "U1", "Centro", "America/Sao_Paulo"), Uuid.random(), "PC-1"))
        val api = ApiDaSessaoHttp(ClienteDaApi(servidor.http, "https://api.teste", Plataforma.LINUX, "1.0.0") { "token" })
        val atualizacao = Atualizacao(
            escopo = escopo,
            reconectar = { reconectar() },
            consultarEu = api::eu,
            sessao = SessaoDaAtualizacao(AtualizacaoAtualizarUsuario(navegacao), AtualizacaoSair(navegacao), AtualizacaoFusoHorario(navegacao), "UTC"),
            progresso = progresso,
            agora = { agora },
        )
        return navegacao to atualizacao
    }

    @Test
    fun `atualiza, traz o usuario novo e mostra a hora da unidade`() = runTest {
        servidor.responde(EU, 200, """{"usuario":{"id":"u1","status":"ativo"},"somente_leitura":true,"permissoes_rede":["caixa.abrir"]}""")
        val (navegacao, atualizacao) = montar(backgroundScope)

        atualizacao.atualizar()
        // A sync stamped at the request time counts as fresh. The 60-seconds-earlier case below
        // does not.
        progresso.value = progresso.value.copy(sincronizadoEm = agora)
        // 12:00Z shown in the unit's America/Sao_Paulo zone (UTC−3) gives 09:00.
        assertEquals("Atualizado às 09:00", atualizacao.estado.first { it is EstadoDaAtualizacao.Atualizada }.aviso)
        // The /v1/eu response replaces the user held by Tela.Inicio, including read-only mode and
        // network permissions.
        val eu = (navegacao.tela.value as Tela.Inicio).sessao.eu
        assertEquals(true, eu.somenteLeitura)
        assertEquals(setOf("caixa.abrir"), eu.permissoesDaRede)
        // Under runTest this moves virtual time. Within 4 seconds the success notice goes back to
        // Ociosa.
        advanceTimeBy(4.seconds)
        runCurrent()
        assertEquals(EstadoDaAtualizacao.Ociosa, atualizacao.estado.value)
    }

    @Test
    fun `sem acesso no servidor encerra a sessao`() = runTest {
        servidor.responde(EU, 401, """{"erro":"token_invalido"}""")
        val (navegacao, atualizacao) = montar(backgroundScope)

        atualizacao.atualizar()
        // A 401 from /v1/eu ends the session once and returns to Entrada, leaving the refresh
        // idle.
        navegacao.tela.first { it == Tela.Entrada }
        assertEquals(1, encerradas)
        assertEquals(EstadoDaAtualizacao.Ociosa, atualizacao.estado.value)
    }

    @Test
    fun `falhas da reconexao, do servidor e do sync ficam no aviso sem encerrar`() = runTest {
        val (navegacao, atualizacao) = montar(backgroundScope)
        // Stops any previous refresh before starting a new one, so each case begins clean and
        // yields its own Falhou.
        suspend fun falha(): String {
            atualizacao.interromper()
            atualizacao.atualizar()
            return (atualizacao.estado.first { it is EstadoDaAtualizacao.Falhou } as EstadoDaAtualizacao.Falhou).aviso
        }

        // A PowerSync error while reconnecting is reported as a sync failure.
        reconectar = { throw PowerSyncException("sem conexão", null) }
        assertEquals(FALHA_NA_SINCRONIZACAO, falha())
        reconectar = {}
        servidor.responde(EU, 500)
        assertEquals(FALHA_NO_SERVIDOR, falha())
        // O sync concluído antes do pedido não conta: espera até o limite.
        progresso.value = progresso.value.copy(sincronizadoEm = agora - 60.seconds)
        servidor.responde(EU, 200, """{"usuario":{"id":"u1","status":"ativo"},"somente_leitura":false}""")
        assertEquals(FALHA_NA_SINCRONIZACAO, falha())
        // None of the three failures ended the session or left Início.
        assertEquals(0, encerradas)
        assert(navegacao.tela.value is Tela.Inicio)
    }
}
