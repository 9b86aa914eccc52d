/*
 * Builds a map screen from a real database with two floors, three vagas and two stays, then checks
 * the floor list, the preselected vaga and its occupant, the occupancy totals and floor switching.
 * MapaViewModel takes the floor structure from MapaLocal and the open stays from PatioLocal, and
 * MontagemDoMapa combines the two. Each check waits on the estado flow, because both sources emit
 * asynchronously.
 */
package com.normetra.operador.mapa

import com.normetra.operador.patio.HorarioDaUnidade
import com.normetra.operador.patio.PatioLocal
import kotlin.test.assertEquals
import kotlin.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Test

class MapaTest {
    /**
     * Fixed clock, 90 minutes after the 10:00Z entry that estadiaNoPatio gives every stay.
     */
    private val agora = { Instant.parse("2025-03-01T11:30:00Z") }

    @Test
    fun `mostra os andares com as vagas e a estadia ocupando a vaga`() = runTest {
        comBanco { banco, escopo ->
            banco.inserir("andares", "id" to "T", "unidade_id" to "U1", "nome" to "Térreo", "nivel" to 0, "ordem" to 1)
            banco.inserir("andares", "id" to "S1", "unidade_id" to "U1", "nome" to "Subsolo", "nivel" to -1, "ordem" to 2)
            banco.inserir("setores", "id" to "SA", "unidade_id" to "U1", "andar_id" to "T", "nome" to "A")
            // V1 and V2 go on the ground floor and V3 on the basement. All are free and active, so
            // only the stays decide which one is occupied.
            for ((id, andar) in listOf("V1" to "T", "V2" to "T", "V3" to "S1")) {
                banco.inserir(
                    "vagas", "id" to id, "unidade_id" to "U1", "andar_id" to andar, "setor_id" to "SA",
                    "codigo" to "A-$id", "tipo" to "comum", "status" to "livre", "ativa" to 1,
                )
            }
            banco.estadiaNoPatio("E1", "ABC1D23", "vaga_id" to "V2")
            // E2 points at V1, but its status is closed.
            banco.estadiaNoPatio("E2", "XYZ9K87", "vaga_id" to "V1", "status" to "encerrada")

                        // vagaInicial preselects V2, so the floor shown first is V2's floor, T.
                        val mapa = MapaViewModel(
                escopo = escopo,
                estrutura = MapaLocal(banco).estrutura("U1"),
                noPatio = PatioLocal(banco, agora, { false }, { null }).estadias("U1"),
                montagem = MontagemDoMapa(HorarioDaUnidade("America/Sao_Paulo", agora), agora),
                vagaInicial = "V2",
            )
            // The first state emitted may still be loading, so the test skips states until both
            // sources have arrived.
            val estado = mapa.estado.first { !it.carregando }

            assertEquals(listOf("Térreo", "Subsolo"), estado.mapa.andares.map { it.nome })
            assertEquals("T", estado.andar?.id)
            val ocupada = estado.selecionada!!
            assertEquals(SituacaoDaVaga.OCUPADA, ocupada.situacao)
            assertEquals("E1" to "ABC1D23", ocupada.ocupante?.let { it.estadiaId to it.placa })
            // A estadia encerrada não ocupa mais a vaga V1.
            assertEquals(SituacaoDaVaga.LIVRE, estado.andar!!.vaga("V1")!!.situacao)
            // Three vagas in the unit, and E1 in V2 is the only occupant among them.
            assertEquals(OcupacaoDaUnidade(3, 2, 1, 1), estado.mapa.ocupacao)

            mapa.escolherAndar("S1")
            val subsolo = mapa.estado.first { it.andar?.id == "S1" }
            assertEquals(listOf("V3"), subsolo.andar!!.vagas.map { it.id })
            // V2 is on the ground floor and not in S1's list, so the selection is cleared after
            // the switch.
            assertEquals(null, subsolo.selecionada)
        }
    }
}
