/*
 * Checks the handover when another operator's register is still open on this device. The old
 * register is opened directly through CaixaLocal before the view model exists, so CaixaViewModel
 * starts in DE_OUTRO_OPERADOR at the CONTAGEM step. The order is fixed: first count the old
 * register with fechar, which moves the step to FUNDO_DE_TROCO, then type the new change fund and
 * call abrir. Both registers are checked in the database at the end.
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

class TrocaDeOperadorTest {
    private val aparelho = Uuid.parse("0190a000-0000-7000-8000-0000000000d1")

    @Test
    fun `conta e fecha o caixa do operador anterior e abre o meu com o fundo de troco`() = runBlocking {
        comBanco { banco ->
            banco.usuarioCom(Permissao.CAIXA_ABRIR_FECHAR)
            val caixaLocal = CaixaLocal(banco) { AGORA }
            // The register belongs to "operador-anterior", not USUARIO, with a 5000-cent fund.
            // This is what makes the view model see another operator's register.
            caixaLocal.abrir(AberturaDoCaixa(UNIDADE, aparelho, "operador-anterior", 5000))
            val escopo = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            try {
                // Como MontagemDoOperador.caixa monta a tela.
                val http = HttpClient(MockEngine { respondError(HttpStatusCode.NotFound) })
                val api = ClienteDaApi(
                    http, "https://api.teste", Plataforma.LINUX, "1.0.0",
                    AutenticacaoFirebaseRest(http, "chave", "projeto", SemLoginGuardado) { AGORA },
                )
                val caixa = CaixaViewModel(
                    escopo, escopo,
                    caixaLocal.doOperador(aparelho, USUARIO, UNIDADE, flowOf(false)),
                    PermissoesLocais(banco).observar(USUARIO, UNIDADE, Permissao.CAIXA_ABRIR_FECHAR),
                    false, caixaLocal, AvisosDoUpload(AvisosGuardados(banco), { AGORA }, escopo),
                    CaixaDaUnidadeNoServidor(api, UNIDADE, aparelho.toString()),
                    UNIDADE, aparelho, USUARIO, HorarioDaUnidade("America/Sao_Paulo") { AGORA }, { false }, { false },
                )
                // The view model has to detect the foreign register and start at the counting step
                // before any key is typed.
                val deOutro = withTimeout(10_000) { caixa.estado.ate { it.situacao == SituacaoDoCaixa.DE_OUTRO_OPERADOR } }
                assertEquals(EtapaDaTroca.CONTAGEM, deOutro.etapaDaTroca)
                // Abrir antes de contar não faz nada.
                caixa.abrir()
                "4500".forEach(caixa::teclar)
                // During the handover, fechar takes the typed 4500 as the count of the previous
                // register, not as a fund for the new one.
                caixa.fechar()
                val fundo = withTimeout(10_000) { caixa.estado.ate { it.etapaDaTroca == EtapaDaTroca.FUNDO_DE_TROCO } }
                // The keypad value goes back to 0 here, so the count is not reused as the new
                // change fund.
                assertEquals("Informe o fundo de troco do seu caixa para abri-lo." to 0L, fundo.aviso to fundo.valor.centavos)
                // The old register is still the only row and is still open at this point. The
                // count is kept in state and written only when the new register is opened.
                assertEquals("aberto", banco.linhas("SELECT status FROM caixas").single()["status"])

                "2000".forEach(caixa::teclar)
                caixa.abrir()
                val aberto = withTimeout(10_000) { caixa.estado.ate { it.situacao == SituacaoDoCaixa.ABERTO } }
                // contagemRegistrada keeps the 4500 count from the handover, next to the new 2000
                // fund.
                assertEquals(2000L to 4500L, aberto.fundoDeTroco to aberto.contagemRegistrada)
                // The expected rows show the old register closed at "45.00" with TROCA_OPERADOR,
                // and the new one open at "20.00" with no closing fields. ORDER BY status DESC
                // puts "fechado" before "aberto".
                assertEquals(
                    listOf(
                        mapOf("operador_id" to "operador-anterior", "status" to "fechado", "valor_abertura" to "50.00",
                            "valor_informado_fechamento" to "45.00", "motivo_fechamento" to MotivoDoFechamento.TROCA_OPERADOR.valor),
                        mapOf(
                            "operador_id" to USUARIO, "status" to "aberto", "valor_abertura" to "20.00",
                            "valor_informado_fechamento" to null, "motivo_fechamento" to null),
                    ),
                    banco.linhas("SELECT operador_id, status, valor_abertura, valor_informado_fechamento, motivo_fechamento FROM caixas ORDER BY status DESC"),
                )
            } finally {
                // Cancelling the scope stops the view model's collectors before comBanco ends.
                escopo.cancel()
            }
        }
    }
}
