/*
 * Tests the refund screen from start to finish against a real local database. Each test seeds a
 * stay whose paid charge is split into cash and Pix, builds EstornoViewModel through comEstorno
 * and drives it with pedir. It then checks both the screen state and the rows written to estornos.
 * comEstorno owns the coroutine scope and hands the test a tela factory, so each call to tela
 * rebuilds the view model over the same database after a change such as opening the register or
 * switching to training. RegrasDoEstornoTest reuses these helpers to cover the cases where a
 * refund is refused.
 */
package com.normetra.operador.estorno

import com.normetra.dados.Permissao
import com.normetra.dados.PermissoesLocais
import com.normetra.operador.caixa.AberturaDoCaixa
import com.normetra.operador.caixa.CaixaLocal
import com.normetra.operador.patio.AGORA
import com.normetra.operador.patio.HorarioDaUnidade
import com.normetra.operador.patio.UNIDADE
import com.normetra.operador.patio.USUARIO
import com.normetra.operador.patio.ate
import com.normetra.operador.patio.comBanco
import com.normetra.operador.patio.estadiaNoPatio
import com.normetra.operador.patio.linhas
import com.normetra.operador.patio.usuarioCom
import com.powersync.PowerSyncDatabase
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.hours
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Device id used both to open the register and to look it up through daOperacao, so the screen
 * finds the register that the test opened.
 */
private val APARELHO = Uuid.parse("0190a000-0000-7000-8000-0000000000d1")

class EstornoTest {
    /** Uma estadia paga com R$ 15,00 em dinheiro e R$ 10,00 em Pix. */
    private suspend fun PowerSyncDatabase.estadiaPaga() {
        // The charge and both payments below point to this stay by its id e-1.
        estadiaNoPatio("e-1", "ABC1D23", AGORA - 2.hours)
        // The total of 25.00 is the sum of the two payments below: 15.00 in cash and 10.00 in Pix.
        execute("INSERT INTO cobrancas (id, unidade_id, estadia_id, valor_total, status) VALUES ('c-1', ?, 'e-1', '25.00', 'paga')", listOf(UNIDADE))
        execute(
            """INSERT INTO pagamentos (id, cobranca_id, unidade_id, meio, origem, valor, status, pago_em, treinamento) VALUES
               ('p-1', 'c-1', ?, 'dinheiro', 'integrado', '15.00', 'aprovado', '2025-01-15T11:00:00Z', 0),
               ('p-2', 'c-1', ?, 'pix', 'integrado', '10.00', 'aprovado', '2025-01-15T11:01:00Z', 0)""",
            listOf(UNIDADE, UNIDADE),
        )
    }

    /** Como MontagemDoOperador.estorno monta a tela: [tela] a abre (de novo). */
    internal suspend fun comEstorno(
        vararg permissoes: Permissao,
        bloco: suspend (PowerSyncDatabase, tela: suspend () -> EstornoViewModel, MutableStateFlow<Boolean>) -> Unit,
    ) = comBanco { banco ->
        banco.usuarioCom(*permissoes)
        // Seeding runs before any view model subscribes, so the first load already holds both
        // payments.
        banco.estadiaPaga()
        // SupervisorJob keeps a failing child coroutine from cancelling its siblings; the finally
        // block below cancels the whole scope.
        val escopo = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // Training flag read by the register lookup; a test sets it to true to look for a training
        // register.
        val treinamento = MutableStateFlow(false)
        try {
            // One EstornoLocal is shared by every screen opened through tela, as the payment
            // source and as the writer of refunds.
            val estornoLocal = EstornoLocal(banco) { AGORA }
            // Each call builds a fresh view model and returns it only once it has loaded.
            val tela = suspend {
                val estorno = EstornoViewModel(
                    escopo, escopo,
                    estornoLocal.pagamentosDaEstadia("e-1"),
                    CaixaLocal(banco) { AGORA }.daOperacao(UNIDADE, APARELHO, USUARIO, treinamento),
                    PermissoesLocais(banco).observar(USUARIO, UNIDADE, Permissao.PAGAMENTO_ESTORNAR),
                    false, estornoLocal, HorarioDaUnidade("America/Sao_Paulo") { AGORA },
                )
                // Waits until both payments have loaded, so pedir never acts on an empty list.
                withTimeout(10_000) { estorno.estado.ate { it.pagamentos.size == 2 } }
                estorno
            }
            bloco(banco, tela, treinamento)
        } finally {
            // Stops the flows collected by every view model that tela created.
            escopo.cancel()
        }
    }

    // Runs one refund request through the screen and returns the first state that carries either
    // an error or a confirmation.
    internal suspend fun EstornoViewModel.pedir(pagamento: String, valor: String?, motivo: String): EstadoDoEstorno {
        escolher(pagamento)
        // Waits for the selection to settle with no leftover error or confirmation, so the final
        // wait cannot return the result of an earlier request.
        withTimeout(10_000) { estado.ate { it.escolhido?.id == pagamento && it.erro == null && it.confirmacao == null } }
        if (valor != null) {
            // Six deletes clear the proposed amount, then digits are typed as cents: "500" gives
            // R$ 5,00. A null valor keeps the proposed amount, which the Pix case shows is the
            // full R$ 10,00.
            repeat(6) { apagar() }
            valor.forEach(::teclar)
        }
        escreverMotivo(motivo)
        estornar()
        // Returns whichever outcome arrives first, refusal or confirmation.
        return withTimeout(10_000) { estado.ate { it.erro != null || it.confirmacao != null } }
    }

    @Test
    fun `estorna o pix sem caixa e o dinheiro so com o caixa aberto`() = runBlocking {
        comEstorno(Permissao.PAGAMENTO_ESTORNAR) { banco, tela, _ ->
            val estorno = tela()
            // With the permission granted, the screen starts out released even with no register
            // open; the register is checked only when a cash refund is requested.
            assertEquals(SituacaoDoEstorno.LIBERADO, estorno.estado.value.situacao)
            val semCaixa = estorno.pedir("p-1", null, "Cobrado a mais")
            assertEquals(
                "Estorno em dinheiro sai do seu caixa aberto neste aparelho: abra o caixa para estornar.",
                semCaixa.erro,
            )
            // The refused cash refund wrote no row.
            assertTrue(banco.linhas("SELECT id FROM estornos").isEmpty())

            // Pix needs no register: the table check below shows it is stored as solicitado, with
            // no caixa_id and no concluido_em.
            val pix = estorno.pedir("p-2", null, "Pagou duas vezes")
            assertEquals("Estorno de R$ 10,00 em Pix solicitado.", pix.confirmacao)

            // Opens a register on the same device for the same user that the screen looks up.
            CaixaLocal(banco) { AGORA }.abrir(AberturaDoCaixa(UNIDADE, APARELHO, USUARIO, 5000))
            // The only register row; the cash refund must reference its id.
            val caixa = banco.linhas("SELECT id FROM caixas").single()["id"]
            // O operador abre o caixa e volta ao estorno.
            val comCaixa = tela()
            // A partial refund of R$ 5,00. The reason is padded with spaces to check that it is
            // trimmed before it is stored.
            val dinheiro = comCaixa.pedir("p-1", "500", "  Cobrado a mais  ")
            assertEquals("Estorno de R$ 5,00 registrado. Devolva o dinheiro ao cliente: o valor sai do seu caixa.", dinheiro.confirmacao)

            // A cash refund is concluido and tied to the register; Pix stays solicitado with no
            // register. In both rows the reason is trimmed and the amount is a decimal string.
            assertEquals(
                listOf(
                    mapOf("pagamento_id" to "p-1", "caixa_id" to caixa, "valor" to "5.00", "motivo" to "Cobrado a mais",
                        "status" to "concluido", "concluido_em" to "2025-01-15T12:00:00Z", "treinamento" to "0"),
                    mapOf("pagamento_id" to "p-2", "caixa_id" to null, "valor" to "10.00", "motivo" to "Pagou duas vezes",
                        "status" to "solicitado", "concluido_em" to null, "treinamento" to "0"),
                ),
                banco.linhas("SELECT pagamento_id, caixa_id, valor, motivo, status, concluido_em, treinamento FROM estornos ORDER BY pagamento_id"),
            )
            // O que já voltou sai do disponível: do dinheiro restam R$ 10,00, do Pix nada.
            val lista = withTimeout(10_000) { comCaixa.estado.ate { e -> e.pagamentos.any { it.pagamento.estornado == 500L } } }.pagamentos
            // p-1: 1500 − 500 = 1000 cents left, so it can still be refunded. p-2: fully refunded,
            // 0 left, so it can no longer be refunded.
            assertEquals(listOf(1000L to true, 0L to false), lista.map { it.pagamento.disponivel to it.podeEstornar })
        }
    }
}

/**
 * Covers the refusals; each case checks that nothing was written to estornos.
 */
class RegrasDoEstornoTest {
    @Test
    fun `sem PAGAMENTO_ESTORNAR, acima do pago ou com caixa de outro modo nao estorna`() = runBlocking {
        // Opens an EstornoTest instance so its internal helpers can be called here.
        with(EstornoTest()) {
            // No permissions are granted, so the screen starts as SEM_PERMISSAO.
            comEstorno { banco, tela, _ ->
                val estorno = tela()
                assertEquals(SituacaoDoEstorno.SEM_PERMISSAO, estorno.estado.value.situacao)
                // A request on a blocked screen returns the situation's own warning as its error.
                assertEquals(SituacaoDoEstorno.SEM_PERMISSAO.aviso, estorno.pedir("p-2", null, "Pagou duas vezes").erro)
                assertTrue(banco.linhas("SELECT id FROM estornos").isEmpty())
            }
            // "1001" is R$ 10,01, one cent above the Pix payment, so the message names R$ 10,00 as
            // the maximum.
            comEstorno(Permissao.PAGAMENTO_ESTORNAR) { banco, tela, treinamento ->
                assertEquals(
                    "O estorno passa do valor pago: dá para estornar até R$ 10,00.",
                    tela().pedir("p-2", "1001", "Pagou duas vezes").erro,
                )
                // O pagamento é normal e o caixa aberto é de treinamento.
                treinamento.value = true
                // The register is opened in training mode, while payment p-1 was recorded with
                // treinamento 0, so the two modes do not match.
                CaixaLocal(banco) { AGORA }.abrir(AberturaDoCaixa(UNIDADE, APARELHO, USUARIO, 5000, treinamento = true))
                assertEquals(
                    "O pagamento e o seu caixa estão em modos diferentes (treinamento e normal): o estorno em dinheiro sai de caixa do mesmo modo.",
                    tela().pedir("p-1", null, "Cobrado a mais").erro,
                )
                // Neither refusal wrote a refund.
                assertTrue(banco.linhas("SELECT id FROM estornos").isEmpty())
            }
        }
    }
}
