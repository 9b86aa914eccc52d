/*
 * Tests how services are added to a stay through ServicoDaEstadiaViewModel, backed by
 * ServicosLocais for unit U1 and a fixed clock. Each test waits for the catalogue to load, picks a
 * service, types a quantity and posts it. It then checks the screen state and the estadia_servicos
 * table, covering a valid addition, a zero quantity and a stay that has already left the yard.
 */
package com.normetra.operador.servico

import com.normetra.operador.mapa.comBanco
import com.normetra.operador.mapa.estadiaNoPatio
import com.normetra.operador.mapa.inserir
import com.powersync.PowerSyncDatabase
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Test

class ServicoDaEstadiaTest {
    private fun viewModel(escopo: CoroutineScope, banco: PowerSyncDatabase, estadiaId: String): ServicoDaEstadiaViewModel {
        val servicos = ServicosLocais(banco, "U1")
        return ServicoDaEstadiaViewModel(
            escopo, escopo, estadiaId, servicos.catalogo(), servicos.daEstadia(estadiaId),
            flowOf(true), false, servicos, { Instant.parse("2025-03-01T12:00:00Z") },
        )
    }

    @Test
    fun `adiciona um servico a estadia no patio`() = runTest {
        comBanco { banco, escopo ->
            banco.estadiaNoPatio("E1", "ABC1D23")
            banco.inserir("servicos", "id" to "S1", "unidade_id" to "U1", "nome" to "Lavagem", "unidade_medida" to "un", "preco" to "12.50", "ativo" to 1)
            val vm = viewModel(escopo, banco, "E1")
            // Waits until the catalogue flow has delivered S1 before choosing it.
            vm.estado.first { it.catalogo.isNotEmpty() }

            vm.escolher("S1")
            // Comma decimal: 1.5 × 12.50 = 18.75, so totalLancado is 1875 cents and valor_total is
            // stored as "18.75".
            vm.informarQuantidade("1,5")
            vm.lancar()

            val estado = vm.estado.first { it.lancados.isNotEmpty() && it.concluido != null }
            assertEquals(1875L, estado.totalLancado)
            val linha = banco.get(
                "SELECT servico_id, unidade_id, valor_unitario, valor_total, status FROM estadia_servicos WHERE estadia_id = 'E1'",
            ) { c -> (0..4).map { c.getString(it) } }
            // unidade_id comes from the U1 passed to ServicosLocais, and a new entry starts as
            // "solicitado".
            assertEquals(listOf("S1", "U1", "12.50", "18.75", "solicitado"), linha)
        }
    }

    @Test
    fun `recusa quantidade invalida e estadia que ja saiu do patio`() = runTest {
        comBanco { banco, escopo ->
            banco.estadiaNoPatio("E2", "XYZ9K87", "status" to "encerrada")
            // This service has no unit, yet it still reaches the U1 catalogue, since the wait for
            // a non-empty catalogue passes.
            banco.inserir("servicos", "id" to "S1", "unidade_id" to null, "nome" to "Manobrista", "unidade_medida" to "un", "preco" to "5.00", "ativo" to 1)
            val vm = viewModel(escopo, banco, "E2")
            vm.estado.first { it.catalogo.isNotEmpty() }

            vm.escolher("S1")
            vm.informarQuantidade("0")
            // A zero quantity marks an error on the quantity field.
            assertNotNull(vm.estado.first { it.quantidade == "0" }.erroDaQuantidade)

            vm.informarQuantidade("2")
            vm.lancar()
            // Posting to a closed stay shows an error and inserts nothing.
            assertEquals("Esta estadia já saiu do pátio.", vm.estado.first { it.erro != null }.erro)
            assertEquals(0L, banco.get("SELECT count(*) FROM estadia_servicos") { it.getLong(0)!! })
        }
    }
}
