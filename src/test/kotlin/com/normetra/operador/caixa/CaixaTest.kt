/*
 * Runs a cash register session from start to end against a local database: it opens the register
 * with a change fund, records a withdrawal and a top-up, then closes it blind. Two view models
 * share one CaixaLocal and one coroutine scope. CaixaViewModel opens and closes the register, and
 * MovimentoDoCaixaViewModel sees the open register through caixaLocal.daOperacao and records
 * movements in it. Every action is followed by waiting on the estado flow with ate, because writes
 * and state updates happen asynchronously. Keys are typed in cents, so "5000" becomes 5000L in
 * state and "50.00" in the caixas row.
 */
package com.normetra.operador.caixa

import com.normetra.dados.Permissao
import com.normetra.dados.PermissoesLocais
import com.normetra.operador.patio.AGORA
import com.normetra.operador.patio.HorarioDaUnidade
import com.normetra.operador.patio.UNIDADE
import com.normetra.operador.patio.USUARIO
import com.normetra.operador.patio.ate
import com.normetra.operador.patio.comBanco
import com.normetra.operador.patio.linhas
import com.normetra.operador.patio.usuarioCom
import com.normetra.operador.sincronizacao.AvisosDoUpload
import com.normetra.sync.AvisosGuardados
import com.normetra.sync.ClienteDaApi
import com.normetra.sync.Plataforma
import com.normetra.windows.firebase.AutenticacaoFirebaseRest
import com.normetra.windows.firebase.SemLoginGuardado
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class CaixaTest {
    /**
     * One device id is used for the register rows, the server client and both view models, so they
     * all refer to the same terminal.
     */
    private val aparelho = Uuid.parse("0190a000-0000-7000-8000-0000000000d1")

    @Test
    fun `abre com o fundo de troco, registra sangria e suprimento e fecha às cegas`() = runBlocking {
        comBanco { banco ->
            banco.usuarioCom(Permissao.CAIXA_ABRIR_FECHAR, Permissao.CAIXA_SANGRIA)
            // With SupervisorJob, a failing child does not cancel the view models' other
            // coroutines. The finally block cancels the scope, so no collector keeps running after
            // the test.
            val escopo = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            try {
                // Como MontagemDoOperador.caixa e movimentoDoCaixa montam as telas.
                val http = HttpClient(MockEngine { respondError(HttpStatusCode.NotFound) })
                val api = ClienteDaApi(
                    http, "https://api.teste", Plataforma.LINUX, "1.0.0",
                    AutenticacaoFirebaseRest(http, "chave", "projeto", SemLoginGuardado) { AGORA },
                )
                val caixaLocal = CaixaLocal(banco) { AGORA }
                val movimentosLocais = MovimentosLocais(banco) { AGORA }
                val permissoes = PermissoesLocais(banco)
                val horario = HorarioDaUnidade("America/Sao_Paulo") { AGORA }
                val caixa = CaixaViewModel(
                    escopo, escopo,
                    caixaLocal.doOperador(aparelho, USUARIO, UNIDADE, flowOf(false)),
                    permissoes.observar(USUARIO, UNIDADE, Permissao.CAIXA_ABRIR_FECHAR),
                    false, caixaLocal, AvisosDoUpload(AvisosGuardados(banco), { AGORA }, escopo),
                    CaixaDaUnidadeNoServidor(api, UNIDADE, aparelho.toString()),
                    UNIDADE, aparelho, USUARIO, horario, { false }, { false },
                )
                val movimento = MovimentoDoCaixaViewModel(
                    escopo, escopo,
                    caixaLocal.daOperacao(UNIDADE, aparelho, USUARIO, flowOf(false)),
                    movimentosLocais::doCaixa,
                    permissoes.observar(USUARIO, UNIDADE, Permissao.CAIXA_SANGRIA),
                    false, movimentosLocais, horario,
                )

                // The test waits for the first loaded FECHADO state before typing, so the keys are
                // not applied before the view model has its initial state.
                withTimeout(10_000) { caixa.estado.ate { it.situacao == SituacaoDoCaixa.FECHADO } }
                "5000".forEach(caixa::teclar)
                caixa.abrir()
                val aberto = withTimeout(10_000) { caixa.estado.ate { it.situacao == SituacaoDoCaixa.ABERTO } }
                assertEquals(5000L, aberto.fundoDeTroco)
                // single() also checks that exactly one register row exists. Its id is kept so the
                // movements and the closing can be matched to this register.
                val caixaId = banco.linhas("SELECT id, valor_abertura, status FROM caixas").single().let {
                    assertEquals("50.00" to "aberto", it["valor_abertura"] to it["status"])
                    it["id"]
                }

                withTimeout(10_000) { movimento.estado.ate { it.situacao == SituacaoDoMovimento.LIBERADO } }
                movimento.escolherTipo(TipoDeMovimento.SANGRIA)
                "2000".forEach(movimento::teclar)
                movimento.registrar()
                // The first withdrawal has no reason, so registrar only sets erro. The second
                // call, made after escreverMotivo, is the one that saves.
                withTimeout(10_000) { movimento.estado.ate { it.erro != null } }
                movimento.escreverMotivo("Depósito no banco")
                movimento.registrar()
                // Waiting until gravando is false stops the next escolherTipo from racing with the
                // save that is still running.
                withTimeout(10_000) { movimento.estado.ate { it.registrado != null && !it.gravando } }
                movimento.escolherTipo(TipoDeMovimento.SUPRIMENTO)
                "1000".forEach(movimento::teclar)
                movimento.escreverMotivo("Troco")
                movimento.registrar()
                // The list size only reaches 2 once both saved rows flow back into the movement
                // view model.
                withTimeout(10_000) { movimento.estado.ate { it.movimentos.size == 2 } }
                // ORDER BY tipo sorts "sangria" before "suprimento" alphabetically, which matches
                // the order of the expected maps.
                assertEquals(
                    listOf(
                        mapOf("caixa_id" to caixaId, "tipo" to "sangria", "valor" to "20.00", "motivo" to "Depósito no banco"),
                        mapOf("caixa_id" to caixaId, "tipo" to "suprimento", "valor" to "10.00", "motivo" to "Troco"),
                    ),
                    banco.linhas("SELECT caixa_id, tipo, valor, motivo FROM caixa_movimentos ORDER BY tipo"),
                )

                // Fechamento às cegas: o operador informa o que contou, sem ver o esperado.
                "3000".forEach(caixa::teclar)
                // The typed 3000 is stored as "30.00" even though the running balance is 5000 -
                // 2000 + 1000 = 4000. The operator's count is recorded as entered.
                caixa.fechar()
                // caixaFechado holds the id of the register that was just closed, so comparing it
                // with caixaId shows that the right row was closed.
                withTimeout(10_000) { caixa.estado.ate { it.situacao == SituacaoDoCaixa.FECHADO && it.caixaFechado == caixaId } }
                val fechado = banco.linhas("SELECT status, valor_informado_fechamento, motivo_fechamento FROM caixas").single()
                assertEquals("fechado" to "30.00", fechado["status"] to fechado["valor_informado_fechamento"])
                // A normal close from this screen records FIM_TURNO as the reason.
                assertEquals(MotivoDoFechamento.FIM_TURNO.valor, fechado["motivo_fechamento"])
                // Com o caixa fechado, a sangria não tem onde cair.
                withTimeout(10_000) { movimento.estado.ate { it.situacao != SituacaoDoMovimento.LIBERADO } }
            } finally {
                escopo.cancel()
            }
        }
    }
}
