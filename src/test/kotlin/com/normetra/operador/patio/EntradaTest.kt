/*
 * Tests the new-entry screen against a real database: a permitted entry writes one open stay, the
 * same plate is then refused on the screen and in the write itself, and a user without the entry
 * permission writes nothing. novaEntrada builds the view model around PatioLocal, the permission
 * flow and a yard watch for the typed plate. The tests drive it through registrar and wait on its
 * estado flow, with a Default-dispatcher scope that is cancelled before the database closes.
 */
package com.normetra.operador.patio

import com.normetra.dados.Permissao
import com.normetra.operador.entrada.RegistroDeEntradaComMemoria
import com.normetra.operador.entrada.UsoDoCatalogoLocal
import com.normetra.operador.entrada.VeiculosVistosLocal
import com.powersync.PowerSyncDatabase
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class EntradaTest {
    /**
     * Device id that the test expects in dispositivo_entrada_id.
     */
    private val aparelho = Uuid.parse("0190a000-0000-7000-8000-0000000000d1")

    /** Como MontagemDoOperador.novaEntrada monta a tela (sem impressora nem leitura de reservas). */
    private fun novaEntrada(banco: PowerSyncDatabase, escopo: CoroutineScope, placa: String): NovaEntradaViewModel {
        val horario = HorarioDaUnidade("America/Sao_Paulo") { AGORA }
        val patio = PatioLocal(banco, { AGORA }, { false }, { null })
        val vistos = VeiculosVistosLocal(banco) { "rede" }
        // reconhecer always returns null, so no plate is treated as a monthly customer. imprimir
        // throws if it is ever called.
        return NovaEntradaViewModel(
            escopo,
            RegistroDeEntradaComMemoria(patio, { AGORA }, UsoDoCatalogoLocal(banco), vistos),
            UNIDADE,
            aparelho,
            reconhecer = { null },
            imprimir = { error("sem impressora no teste") },
            placaInicial = placa,
            placaNoPatio = PlacaNoPatio({ patio.observarNoPatio(it, UNIDADE) }, aparelho, horario),
            acesso = AcessoDaEntrada(com.normetra.dados.PermissoesLocais(banco).observar(USUARIO, UNIDADE, Permissao.ESTADIA_ENTRADA), false),
        )
    }

    @Test
    fun `registra a entrada, grava a estadia e recusa a mesma placa de novo`() = runBlocking {
        comBanco { banco ->
            banco.usuarioCom(Permissao.ESTADIA_ENTRADA)
            // Published price table whose version id the new stay must carry.
            banco.tabelaDePreco()
            val escopo = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            try {
                val entrada = novaEntrada(banco, escopo, "ABC1D23")
                // Registers only after the permission flow has resolved to LIBERADA.
                withTimeout(10_000) { entrada.estado.ate { it.acesso == EntradaNoPatio.LIBERADA } }
                entrada.registrar(ComplementoDaEntrada(marca = "Fiat", modelo = "Uno", cor = "branco"))
                val registrada = withTimeout(10_000) { entrada.estado.ate { it.registrada != null } }.registrada!!
                assertEquals("ABC1D23", registrada.placa)

                val estadia = banco.linhas(
                    "SELECT placa, status, numero_ticket, codigo_retirada, tabela_preco_versao_id, dispositivo_entrada_id FROM estadias",
                ).single()
                assertEquals("ABC1D23", estadia["placa"])
                assertEquals("aberta", estadia["status"])
                // The ticket number in the row is the one the screen reports.
                assertEquals(registrada.numeroTicket, estadia["numero_ticket"])
                assertEquals("0190a000-0000-7000-8000-0000000000a1", estadia["tabela_preco_versao_id"])
                assertEquals(aparelho.toString(), estadia["dispositivo_entrada_id"])
                // The brand from the complement is saved in the vehicles table.
                assertEquals("Fiat", banco.linhas("SELECT marca FROM veiculos").single()["marca"])

                // A mesma placa, digitada de novo, aparece no pátio e a entrada fica bloqueada.
                val outra = novaEntrada(banco, escopo, "ABC1D23")
                // Waits for both conditions, so the block comes from the plate being in the yard
                // and not from missing permission.
                val bloqueada = withTimeout(10_000) {
                    outra.estado.ate { it.bloqueadaNoPatio && it.acesso == EntradaNoPatio.LIBERADA }
                }
                assertEquals(registrada.estadiaId.toString(), bloqueada.noPatio.single().estadiaId)
                outra.registrar(ComplementoDaEntrada())
                // Read straight away: a blocked registrar sets no registered stay.
                assertNull(outra.estado.value.registrada)
                // O registro direto também recusa: a checagem fica na transação que grava.
                val patio = PatioLocal(banco, { AGORA }, { false }, { null })
                // The dashed form of the plate still matches the open stay, and the write raises
                // PlacaJaNoPatio.
                val recusa = runCatching { patio.registrar("ABC-1D23", UNIDADE, aparelho, ComplementoDaEntrada()) }
                assertTrue(recusa.exceptionOrNull() is PlacaJaNoPatio)
                // Only the first stay exists after both refusals.
                assertEquals(1, banco.linhas("SELECT id FROM estadias").size)
            } finally {
                escopo.cancel()
            }
        }
    }

    @Test
    fun `sem a permissao de entrada nada e gravado`() = runBlocking {
        comBanco { banco ->
            banco.usuarioCom()
            val escopo = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            try {
                val entrada = novaEntrada(banco, escopo, "ABC1D23")
                withTimeout(10_000) { entrada.estado.ate { it.acesso == EntradaNoPatio.SEM_PERMISSAO } }
                entrada.registrar(ComplementoDaEntrada())
                // Waits for the attempt to finish before checking that nothing was saved.
                withTimeout(10_000) { entrada.estado.ate { !it.registrando } }
                assertNull(entrada.estado.value.registrada)
                assertTrue(banco.linhas("SELECT id FROM estadias").isEmpty())
            } finally {
                escopo.cancel()
            }
        }
    }
}
