/*
 * Drives the exit screen end to end on a test database. It builds SaidaViewModel as the operator
 * setup would, with a fixed clock AGORA, and seeds a user with exit and cashier permissions, a
 * price table and a two-hour stay. It can also open a cashier on a fixed device. Each test waits
 * until the charge step has settled its release status. It then types amounts on the keypad,
 * records the parts of a payment and receives, and checks both the screen state and the rows
 * written to cobrancas, pagamentos and estadias.
 */
package com.normetra.operador.saida

import com.normetra.dados.Permissao
import com.normetra.dados.PermissoesLocais
import com.normetra.operador.caixa.AberturaDoCaixa
import com.normetra.operador.caixa.CaixaLocal
import com.normetra.operador.consulta.ConferenciaDoQR
import com.normetra.operador.consulta.DestinoDoQR
import com.normetra.operador.dinheiro.MeioDePagamento
import com.normetra.operador.fila.FilaLocal
import com.normetra.operador.patio.AGORA
import com.normetra.operador.patio.HorarioDaUnidade
import com.normetra.operador.patio.PatioLocal
import com.normetra.operador.patio.UNIDADE
import com.normetra.operador.patio.USUARIO
import com.normetra.operador.patio.ate
import com.normetra.operador.patio.comBanco
import com.normetra.operador.patio.estadiaNoPatio
import com.normetra.operador.patio.linhas
import com.normetra.operador.patio.tabelaDePreco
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
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * The same device id opens the cashier in preparar and looks it up in doOperador. If the two
 * differ, the screen finds no open cashier.
 */
private val APARELHO = Uuid.parse("0190a000-0000-7000-8000-0000000000d1")

class SaidaTest {
    /** Como MontagemDoOperador.saida monta a tela. */
    private fun saida(banco: PowerSyncDatabase, escopo: CoroutineScope, estadiaId: String): SaidaViewModel {
        val permissoes = PermissoesLocais(banco)
        val caixaLocal = CaixaLocal(banco) { AGORA }
        val saidaLocal = SaidaLocal(banco)
        val fila = FilaLocal(banco)
        return SaidaViewModel(
            escopo,
            escopo,
            PatioLocal(banco, { AGORA }, { false }, { null }).estadias(UNIDADE),
            HorarioDaUnidade("America/Sao_Paulo") { AGORA },
            CondicoesDaSaida(
                false,
                USUARIO,
                permissoes.observar(USUARIO, UNIDADE, Permissao.ESTADIA_SAIDA),
                permissoes.observar(USUARIO, UNIDADE, Permissao.CAIXA_ABRIR_FECHAR),
                caixaLocal.doOperador(APARELHO, USUARIO, UNIDADE, flowOf(false)),
            ),
            CalculadoraDaSaida(saidaLocal, UNIDADE, "America/Sao_Paulo")::calcular,
            saidaLocal,
            UNIDADE,
            { AGORA },
            estadiaId,
            null,
            RetiradaAposOPagamento(
                permissoes.observar(USUARIO, UNIDADE, Permissao.FILA_SOLICITAR).map { it },
                { fila.solicitar(it, USUARIO, AGORA) },
            ),
            null,
            ConferenciaDoQR("rede", UNIDADE) { _, _ -> null },
            { DestinoDoQR.NoPatio },
            { _, _ -> emptyList() },
            null,
        )
    }

    // Seeds the user and the price table before the stay so the charge can be computed. The
    // cashier is opened only when asked, which is how the SEM_CAIXA case is produced.
    private suspend fun preparar(banco: PowerSyncDatabase, abrirCaixa: Boolean) {
        banco.usuarioCom(Permissao.ESTADIA_SAIDA, Permissao.CAIXA_ABRIR_FECHAR)
        banco.tabelaDePreco()
        // Duas horas no pátio: R$ 10,00 da primeira hora + R$ 5,00 da fração seguinte.
        banco.estadiaNoPatio("e-1", "ABC1D23", AGORA - 2.hours)
        if (abrirCaixa) CaixaLocal(banco) { AGORA }.abrir(AberturaDoCaixa(UNIDADE, APARELHO, USUARIO, 5000))
    }

    // Each character becomes one keypress. Amounts are typed in cents: "2000" becomes R$ 20,00,
    // which is stored as "20.00".
    private fun SaidaViewModel.digitar(valor: String) = valor.forEach(::teclarRecebido)

    /** A cobrança na tela, esperada até cumprir [condicao]. */
    private suspend fun SaidaViewModel.cobranca(condicao: (EtapaDaSaida.Cobranca) -> Boolean) =
        withTimeout(10_000) { estado.ate { (it.etapa as? EtapaDaSaida.Cobranca)?.let(condicao) == true } }.etapa as EtapaDaSaida.Cobranca

    // The view model runs in its own SupervisorJob scope on Dispatchers.Default, not in the
    // database helper's scope. The finally block cancels that scope even when the block throws, so
    // none of its coroutines outlive the test.
    private suspend fun comSaida(abrirCaixa: Boolean, bloco: suspend (PowerSyncDatabase, SaidaViewModel) -> Unit) =
        comBanco { banco ->
            preparar(banco, abrirCaixa)
            val escopo = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            try {
                val saida = saida(banco, escopo, "e-1")
                // Waits until the charge is on screen and the release check has finished (no
                // longer VERIFICANDO). Only then can the test read estado.value directly and get a
                // settled state.
                withTimeout(10_000) { saida.estado.ate { it.etapa is EtapaDaSaida.Cobranca && it.liberacao != LiberacaoDaSaida.VERIFICANDO } }
                bloco(banco, saida)
            } finally {
                escopo.cancel()
            }
        }

    @Test
    fun `cobra pela tabela, recebe em dinheiro com troco e grava a saida`() = runBlocking {
        comSaida(abrirCaixa = true) { banco, saida ->
            val cobranca = saida.estado.value.etapa as EtapaDaSaida.Cobranca
            // 1500 cents, the R$ 10,00 first hour plus the R$ 5,00 next fraction.
            assertEquals(1500L, cobranca.total)
            saida.digitar("2000")
            saida.receber()
            val concluida = withTimeout(10_000) { saida.estado.ate { it.etapa is EtapaDaSaida.Concluida } }.etapa as EtapaDaSaida.Concluida
            // 2000 received minus 1500 due leaves 500 cents of change.
            assertEquals(500L, concluida.troco)

            // Only the cashier opened in preparar exists, so the payment must be linked to it.
            val caixa = banco.linhas("SELECT id FROM caixas").single()["id"]
            assertEquals("encerrada", banco.linhas("SELECT status FROM estadias WHERE id = 'e-1'").single()["status"])
            val cobrancaGravada = banco.linhas("SELECT id, valor_total, estadia_id FROM cobrancas").single()
            // Money columns are decimal strings with two places: 1500 cents is stored as "15.00".
            assertEquals("15.00", cobrancaGravada["valor_total"])
            val pagamento = banco.linhas("SELECT cobranca_id, caixa_id, meio, valor, valor_recebido, troco FROM pagamentos").single()
            assertEquals(
                mapOf(
                    "cobranca_id" to cobrancaGravada["id"], "caixa_id" to caixa, "meio" to "dinheiro",
                    "valor" to "15.00", "valor_recebido" to "20.00", "troco" to "5.00",
                ),
                pagamento,
            )
        }
    }

    // Builds a Pix part of R$ 10,00, which leaves R$ 5,00 due. A second R$ 10,00 Pix part is then
    // refused, and receiving with something still due is refused too. Switching to cash, the same
    // R$ 10,00 is allowed to exceed what is left, and the excess becomes change.
    @Test
    fun `pagamento misto soma as partes e so o dinheiro passa do que falta`() = runBlocking {
        comSaida(abrirCaixa = true) { banco, saida ->
            saida.usarMisto(true)
            saida.escolherMeio(MeioDePagamento.PIX)
            saida.digitar("1000")
            saida.adicionarParte()
            // Falta R$ 5,00: o Pix não pode passar disso.
            saida.digitar("1000")
            saida.adicionarParte()
            saida.cobranca { it.erro == "O valor passa do que falta receber." }
            saida.receber()
            saida.cobranca { it.erro == "Ainda falta receber parte do total." }
            // Nothing is written while the parts do not cover the total.
            assertTrue(banco.linhas("SELECT id FROM pagamentos").isEmpty())

            saida.escolherMeio(MeioDePagamento.DINHEIRO)
            saida.adicionarParte() // o valor digitado (R$ 10,00) segue no teclado
            val cobranca = saida.cobranca { it.partes.size == 2 }
            // Pix 1000 plus cash 1000 against a total of 1500: nothing remains and 500 is change.
            assertEquals(0L, cobranca.restante)
            assertEquals(500L, cobranca.troco)
            saida.receber()
            val concluida = withTimeout(10_000) { saida.estado.ate { it.etapa is EtapaDaSaida.Concluida } }.etapa as EtapaDaSaida.Concluida
            assertEquals(500L, concluida.troco)
            // Ordered by meio so "dinheiro" comes before "pix" and the list comparison is stable.
            val pagamentos = banco.linhas("SELECT meio, valor, valor_recebido, troco FROM pagamentos ORDER BY meio")
            // Cash records the R$ 5,00 it covers, the R$ 10,00 handed over and R$ 5,00 change. Pix
            // has no amount received and zero change.
            assertEquals(
                listOf(
                    mapOf("meio" to "dinheiro", "valor" to "5.00", "valor_recebido" to "10.00", "troco" to "5.00"),
                    mapOf("meio" to "pix", "valor" to "10.00", "valor_recebido" to null, "troco" to "0.00"),
                ),
                pagamentos,
            )
        }
    }

    @Test
    fun `sem caixa aberto a saida nao recebe`() = runBlocking {
        // Without an open cashier the release is SEM_CAIXA. Receiving shows its warning as the
        // error, creates no charge, and leaves the stay open.
        comSaida(abrirCaixa = false) { banco, saida ->
            assertEquals(LiberacaoDaSaida.SEM_CAIXA, saida.estado.value.liberacao)
            saida.digitar("2000")
            saida.receber()
            saida.cobranca { it.erro == LiberacaoDaSaida.SEM_CAIXA.aviso }
            assertTrue(banco.linhas("SELECT id FROM cobrancas").isEmpty())
            assertEquals("aberta", banco.linhas("SELECT status FROM estadias").single()["status"])
        }
    }
}
