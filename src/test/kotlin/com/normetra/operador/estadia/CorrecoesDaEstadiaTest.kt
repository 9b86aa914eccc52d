/*
 * Tests corrections to a stay: cancelling, reopening, marking as evasion, correcting the plate,
 * and moving to another free space. Each view model receives a local flow of the stay, a local
 * writer, the unit's time zone and a fixed clock. The mudanca helper builds a new
 * MudancaDaEstadiaViewModel for each step, so every action starts from freshly loaded state.
 * comBanco from the mapa package supplies both the database and the scope. Every call is preceded
 * by waiting on estado with first.
 */
package com.normetra.operador.estadia

import com.normetra.operador.estorno.EstornoLocal
import com.normetra.operador.mapa.MapaLocal
import com.normetra.operador.mapa.MontagemDoMapa
import com.normetra.operador.mapa.comBanco
import com.normetra.operador.mapa.estadiaNoPatio
import com.normetra.operador.mapa.inserir
import com.normetra.operador.patio.HorarioDaUnidade
import com.powersync.PowerSyncDatabase
import kotlin.test.assertEquals
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Test

class CorrecoesDaEstadiaTest {
    /**
     * One fixed clock is shared by horario, EstornoLocal and every view model.
     */
    private val agora = { Instant.parse("2025-03-01T12:00:00Z") }
    private val horario = HorarioDaUnidade("America/Sao_Paulo", agora)

    /**
     * Reads one text column for one id. The !! makes a NULL value fail the test.
     */
    private suspend fun PowerSyncDatabase.coluna(sql: String, id: String): String? =
        get(sql, listOf(id)) { it.getString(0)!! }

    /**
     * All three permission flows are true here, so any refusal comes from the rules of the change
     * itself.
     */
    private fun CoroutineScope.mudanca(banco: PowerSyncDatabase, id: String) = MudancaDaEstadiaViewModel(
        this, this, MudancaLocal(banco).estadia(id), EstornoLocal(banco, agora).pagamentosDaEstadia(id),
        PermissoesDaMudanca(flowOf(true), flowOf(true), flowOf(true), false),
        MudancaLocal(banco), horario, agora,
    )

    @Test
    fun `cancela, reabre e marca evasao com motivo`() = runTest {
        comBanco { banco, escopo ->
            banco.estadiaNoPatio("E1", "ABC1D23")
            var vm = escopo.mudanca(banco, "E1")
            vm.estado.first { it.estadia != null }
            vm.cancelar()
            // Cancelling without a reason is refused with this message, and nothing is written.
            assertEquals("Informe o motivo: cancelamento, reabertura e evasão sempre têm motivo.", vm.estado.first { it.erro != null }.erro)
            vm.escreverMotivo("Entrada errada")
            vm.cancelar()
            vm.estado.first { it.concluida != null }
            assertEquals("cancelada", banco.coluna("SELECT status FROM estadias WHERE id = ?", "E1"))

            // Reabrir uma encerrada com a mesma placa de novo no pátio é recusado.
            banco.estadiaNoPatio("E2", "XYZ9K87", "status" to "encerrada", "saida_em" to "2025-03-01T11:00:00Z")
            // E3 is open with the same plate as the closed E2, and that is what blocks reopening
            // E2.
            banco.estadiaNoPatio("E3", "XYZ9K87", "numero_ticket" to "000124")
            vm = escopo.mudanca(banco, "E2")
            vm.estado.first { it.estadia != null }
            vm.escreverMotivo("Saiu por engano")
            vm.reabrir()
            assertEquals(
                "Esta placa já está no pátio em outro registro. Não é possível reabrir esta estadia.",
                vm.estado.first { it.erro != null }.erro,
            )
            // Once E3 is cancelled, the plate is no longer in the yard. A new view model for E2
            // can then reopen it.
            banco.execute("UPDATE estadias SET status = 'cancelada' WHERE id = 'E3'")
            vm = escopo.mudanca(banco, "E2")
            vm.estado.first { it.estadia != null }
            vm.escreverMotivo("Saiu por engano")
            vm.reabrir()
            vm.estado.first { it.concluida != null }
            // Reopening sets the status back to "aberta" and clears saida_em.
            assertEquals(listOf("aberta", null), banco.get("SELECT status, saida_em FROM estadias WHERE id = 'E2'") {
                listOf(it.getString(0), it.getString(1))
            })

            vm = escopo.mudanca(banco, "E2")
            // The new view model has to see the reopened status before it is asked to mark
            // evasion.
            vm.estado.first { it.estadia?.status == "aberta" }
            vm.escreverMotivo("Saiu sem pagar")
            vm.marcarEvasao()
            vm.estado.first { it.concluida != null }
            assertEquals("evadida", banco.coluna("SELECT status FROM estadias WHERE id = ?", "E2"))
            // Each completed action queues one estadia_eventos row for upload, in the order the
            // actions happened. getCrudBatch reads these pending rows.
            val eventos = banco.getCrudBatch(100)!!.crud.filter { it.table == "estadia_eventos" }.map { it.opData!!["tipo"] }
            assertEquals(listOf("cancelamento", "reabertura", "evasao"), eventos)
        }
    }

    @Test
    fun `corrige a placa da estadia no patio`() = runTest {
        comBanco { banco, escopo ->
            banco.estadiaNoPatio("E1", "ABC1D23")
            val vm = CorrecaoDePlacaViewModel(
                escopo, escopo, MudancaLocal(banco).estadia("E1"), flowOf(true), false,
                CorrecaoLocal(banco), horario, agora,
            )
            vm.estado.first { it.estadia != null }
            "ABC1D23".forEach(vm::teclar)
            vm.escreverMotivo("Conferida no documento")
            vm.revisar()
            // A plate equal to the current one is refused at review.
            assertEquals("A placa nova é a mesma da estadia.", vm.estado.first { it.erro != null }.erro)

            // limpar clears only the typed plate. The reason entered earlier is still used by the
            // next revisar.
            vm.limpar()
            "ABC1D24".forEach(vm::teclar)
            vm.revisar()
            vm.estado.first { it.confirmacao != null }
            vm.confirmar()
            vm.estado.first { it.concluida != null }
            // Both the plate and its normalized column receive the new value.
            assertEquals(listOf("ABC1D24", "ABC1D24"), banco.get("SELECT placa, placa_normalizada FROM estadias WHERE id = 'E1'") {
                listOf(it.getString(0), it.getString(1))
            })
        }
    }

    @Test
    fun `troca a vaga da estadia por uma livre`() = runTest {
        comBanco { banco, escopo ->
            banco.inserir("andares", "id" to "T", "unidade_id" to "U1", "nome" to "Térreo", "nivel" to 0, "ordem" to 1)
            for (id in listOf("V1", "V2")) {
                // Two spaces on one floor, both with status "livre"; E1 is placed on V1.
                banco.inserir("vagas", "id" to id, "unidade_id" to "U1", "andar_id" to "T", "codigo" to "A-$id", "status" to "livre", "ativa" to 1)
            }
            banco.estadiaNoPatio("E1", "ABC1D23", "vaga_id" to "V1")
            val local = TrocaDeVagaLocal(banco)
            // The free spaces come from the map structure built by MontagemDoMapa, not from the
            // vagas status column alone.
            val vagasLivres = MapaLocal(banco).estrutura("U1").map { MontagemDoMapa(horario, agora).montar(it, 0).vagasLivres }
            val vm = TrocaDeVagaViewModel(escopo, escopo, local.estadia("E1"), vagasLivres, flowOf(true), false, local, agora)

            // Only V2 is offered: V1's row says "livre", but E1 occupies it.
            assertEquals(listOf("V2"), vm.estado.first { it.estadia != null }.vagas.map { it.id })
            vm.escolher("V2")
            vm.estado.first { it.confirmacao != null }
            vm.confirmar()
            assertEquals("Carro na vaga A-V2.", vm.estado.first { it.concluida != null }.concluida)
            // Confirming moves the stay itself to V2 in the database.
            assertEquals("V2", banco.coluna("SELECT vaga_id FROM estadias WHERE id = ?", "E1"))
        }
    }
}
