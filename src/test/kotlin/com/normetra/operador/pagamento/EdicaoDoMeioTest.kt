/*
 * Tests the screen that changes the payment method of an already paid charge. comEdicao seeds a
 * user and an open stay with its paid charge, lets each test add payments, and builds the view
 * model the way the app assembles it. It then waits for the first loaded list before handing over.
 * Each step of the screen flow (choose payment, choose method, type card data, revisar, confirmar)
 * is checked through the estado flow. The rows in the payments table are checked afterwards. The
 * tests use runBlocking with a Default-dispatcher scope, so every wait is bounded by withTimeout
 * and the scope is cancelled before comBanco closes the database.
 */
package com.normetra.operador.pagamento

import com.normetra.dados.Permissao
import com.normetra.dados.PermissoesLocais
import com.normetra.operador.dinheiro.MeioDePagamento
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
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class EdicaoDoMeioTest {
    /**
     * Inserts an approved payment of 15.00 on charge c-1 with NSU 111. pago_em takes the edit
     * count as its minute: 0 edits gives 11:00:00Z and 3 gives 11:03:00Z. This keeps the
     * timestamps distinct and only forms a valid time for counts 0 to 9.
     */
    private suspend fun PowerSyncDatabase.pagamento(id: String, meio: String, origem: String, edicoes: Int = 0) =
        execute(
            """INSERT INTO pagamentos (id, cobranca_id, unidade_id, meio, origem, valor, status, pago_em, nsu, edicoes_meio, treinamento)
               VALUES (?, 'c-1', ?, ?, ?, '15.00', 'aprovado', ?, '111', ?, 0)""",
            listOf(id, UNIDADE, meio, origem, "2025-01-15T11:0$edicoes:00Z", edicoes),
        )

    /** Como MontagemDoOperador.edicaoDaFormaDePagamento monta a tela. */
    private suspend fun comEdicao(
        vararg permissoes: Permissao,
        preparar: suspend (PowerSyncDatabase) -> Unit,
        bloco: suspend (PowerSyncDatabase, EdicaoDaFormaDePagamentoViewModel) -> Unit,
    ) = comBanco { banco ->
        banco.usuarioCom(*permissoes)
        // The stay entered two hours before AGORA and stays open. Charge c-1 ties the payments to
        // it.
        banco.estadiaNoPatio("e-1", "ABC1D23", AGORA - 2.hours)
        banco.execute("INSERT INTO cobrancas (id, unidade_id, estadia_id, valor_total, status) VALUES ('c-1', ?, 'e-1', '15.00', 'paga')", listOf(UNIDADE))
        preparar(banco)
        // A separate scope on real threads runs the view model's collectors. Cancelling it in
        // finally stops them while the database is still open.
        val escopo = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val local = EdicaoDaFormaDePagamentoLocal(banco)
            val permissoesLocais = PermissoesLocais(banco)
            // The screen reads the stay's payments and two permission flows from the local
            // database. Each of the flows updates the state on its own.
            val edicao = EdicaoDaFormaDePagamentoViewModel(
                escopo, escopo,
                local.pagamentosDaEstadia("e-1"),
                PermissoesDaEdicaoDoMeio(
                    permissoesLocais.observar(USUARIO, UNIDADE, Permissao.PAGAMENTO_BAIXA_MANUAL),
                    permissoesLocais.observar(USUARIO, UNIDADE, Permissao.CAIXA_ABRIR_FECHAR),
                ),
                false, local, HorarioDaUnidade("America/Sao_Paulo") { AGORA },
            )
            // Waits for the loaded list, so each test starts from a state that already has
            // payments. The timeout fails the test instead of hanging.
            withTimeout(10_000) { edicao.estado.ate { !it.carregando && it.pagamentos.isNotEmpty() } }
            bloco(banco, edicao)
        } finally {
            escopo.cancel()
        }
    }

    @Test
    fun `troca o credito da baixa manual por debito com o NSU do comprovante`() = runBlocking {
        comEdicao(Permissao.PAGAMENTO_BAIXA_MANUAL, preparar = { it.pagamento("p-1", "credito", "manual") }) { banco, edicao ->
            // O único pagamento editável já vem escolhido; sem caixa, dinheiro fica bloqueado.
            assertEquals("p-1", edicao.estado.value.escolhido?.pagamento?.id)
            // p-1 has no cash register, so choosing cash is refused with an error and no
            // confirmation.
            edicao.escolherMeio(MeioDePagamento.DINHEIRO)
            withTimeout(10_000) { edicao.estado.ate { it.erro == "Este pagamento não tem caixa: não pode ir para dinheiro." } }

            edicao.escolherMeio(MeioDePagamento.DEBITO)
            // A blank NSU only fails on revisar, not while typing.
            edicao.escreverNsu(" ")
            edicao.revisar()
            withTimeout(10_000) { edicao.estado.ate { it.erro == "Informe o NSU do comprovante do cartão." } }
            // The padded value is stored as 222, so the NSU is trimmed before it is saved.
            edicao.escreverNsu(" 222 ")
            edicao.escreverBandeira("Visa")
            edicao.revisar()
            // revisar only asks for confirmation; nothing is written until confirmar.
            assertEquals("Trocar de Crédito para Débito?", withTimeout(10_000) { edicao.estado.ate { it.confirmacao != null } }.confirmacao)
            edicao.confirmar()
            val feita = withTimeout(10_000) { edicao.estado.ate { it.concluida != null } }
            assertEquals("Forma de pagamento trocada de Crédito para Débito.", feita.concluida)
            // linhas returns every column as text, so the edit count reads as "1" (0 plus this
            // change). The authorization code, never typed, stays null.
            assertEquals(
                mapOf("meio" to "debito", "nsu" to "222", "bandeira" to "Visa", "codigo_autorizacao" to null, "edicoes_meio" to "1"),
                banco.linhas("SELECT meio, nsu, bandeira, codigo_autorizacao, edicoes_meio FROM pagamentos").single(),
            )
        }
    }

    @Test
    fun `a baixa manual pede PAGAMENTO_BAIXA_MANUAL e estorno ou duas edicoes bloqueiam`() = runBlocking {
        // The role has only the cash permission, not PAGAMENTO_BAIXA_MANUAL, so the manual payment
        // must come back blocked.
        comEdicao(Permissao.CAIXA_ABRIR_FECHAR, preparar = { banco ->
            banco.pagamento("p-manual", "pix", "manual")
            banco.pagamento("p-integrado", "pix", "integrado", edicoes = 1)
            banco.pagamento("p-editado", "pix", "integrado", edicoes = 2)
            banco.pagamento("p-estornado", "pix", "integrado", edicoes = 3)
            banco.execute("INSERT INTO estornos (id, pagamento_id, valor, status) VALUES ('s-1', 'p-estornado', '15.00', 'solicitado')")
        }) { banco, edicao ->
            val bloqueios = withTimeout(10_000) { edicao.estado.ate { it.pagamentos.size == 4 } }.pagamentos
                .associate { it.pagamento.id to it.bloqueio }
            // p-estornado has three edits but shows the refund message, so the refund block wins
            // over the edit limit. One prior edit still leaves p-integrado open.
            assertEquals(
                mapOf(
                    "p-manual" to "Seu papel nesta unidade não permite editar este pagamento.",
                    "p-integrado" to null,
                    "p-editado" to "Esta forma de pagamento já foi editada 2 vezes.",
                    "p-estornado" to "Este pagamento tem estorno: a forma de pagamento não pode ser editada.",
                ),
                bloqueios,
            )
            edicao.escolher("p-manual")
            // Choosing a blocked payment selects nothing.
            assertEquals(null, edicao.estado.value.escolhido)
            edicao.escolher("p-integrado")
            // Going from pix to credit on an integrated payment asks for no NSU, and the old 111
            // stays.
            edicao.escolherMeio(MeioDePagamento.CREDITO)
            edicao.revisar()
            edicao.confirmar()
            withTimeout(10_000) { edicao.estado.ate { it.concluida != null } }
            // O integrado não leva dados de cartão; a segunda edição esgota as trocas.
            assertEquals(
                mapOf("meio" to "credito", "nsu" to "111", "edicoes_meio" to "2"),
                banco.linhas("SELECT meio, nsu, edicoes_meio FROM pagamentos WHERE id = 'p-integrado'").single(),
            )
        }
    }
}
