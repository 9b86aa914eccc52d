/*
 * Checks how a plate is recognised as a monthly customer at entry, against a real database. The
 * contrato helper seeds one plan, one contract in unit U1 and an active link to the vehicle of
 * plate ABC1D23. Each case builds a fresh MensalistasLocais with the fixed clock and the São Paulo
 * zone. reconhecer returns null when the plate has no contract in the unit. Otherwise it returns
 * an EntradaDoMensalista holding the contract, with its entry type, and a list of warnings. Later
 * cases change the seeded rows with UPDATE and call reconhecer again.
 */
package com.normetra.operador.mensalista

import com.normetra.dados.TipoDaEstadia
import com.normetra.dominio.Veiculo
import com.normetra.operador.mapa.comBanco
import com.normetra.operador.mapa.estadiaNoPatio
import com.normetra.operador.mapa.inserir
import com.powersync.PowerSyncDatabase
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Instant
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Test

// Sábado, 1/3/2025, 11:00 em São Paulo.
private val AGORA = Instant.parse("2025-03-01T14:00:00Z")

class MensalistasLocaisTest {
    // Seeds plan P1 (08:00 to 18:00, at most [maximo] cars at once, [dias] as the weekday list),
    // contract C1 numbered 42 in U1 with the given status, and an active link from C1 to the
    // vehicle id that Veiculo.id derives from ABC1D23. It uses fixed ids, so it runs once per
    // database.
    private suspend fun PowerSyncDatabase.contrato(status: String = "ativo", maximo: Int = 2, dias: String? = null) {
        inserir(
            "planos_contrato", "id" to "P1", "nome" to "Mensal", "max_veiculos_simultaneos" to maximo,
            "tolerancia_fora_horario_min" to 0, "dias_semana" to dias, "hora_inicio" to "08:00", "hora_fim" to "18:00",
        )
        inserir(
            "contratos", "id" to "C1", "numero" to "42", "plano_contrato_id" to "P1", "unidade_principal_id" to "U1",
            "status" to status, "inicio_em" to "2025-01-01", "vaga_fixa_id" to null,
        )
        inserir(
            "contrato_veiculos", "id" to "CV1", "contrato_id" to "C1", "ativo" to 1, "inicio_em" to "2025-01-01",
            "veiculo_id" to Veiculo.id("ABC1D23").toString(),
        )
    }

    // With this clock the local time is 11:00, inside the plan's 08:00 to 18:00 window.
    private fun locais(banco: PowerSyncDatabase) = MensalistasLocais(banco, { AGORA }, "America/Sao_Paulo")

    @Test
    fun `a placa de um contrato entra como mensalista`() = runTest {
        comBanco { banco, escopo ->
            banco.contrato()
            // Lowercase with a dash still matches ABC1D23, so the plate is normalised before
            // lookup. With no weekday list and 11:00 inside the window, no warnings are produced.
            val entrada = locais(banco).reconhecer("abc-1d23", "U1")
            assertEquals(EntradaDoMensalista(ContratoNaEntrada("C1", TipoDaEstadia.MENSALISTA), emptyList()), entrada)
            assertNull(locais(banco).reconhecer("XYZ9K87", "U1"))
            // Same plate, but the contract is tied to U1, so another unit does not recognise it.
            assertNull(locais(banco).reconhecer("ABC1D23", "U2"))

            // Plano de 24 horas (00:00 às 00:00): nunca fora do horário.
            banco.execute("UPDATE planos_contrato SET hora_inicio = '00:00', hora_fim = '00:00' WHERE id = 'P1'")
            assertEquals(emptyList(), locais(banco).reconhecer("ABC1D23", "U1")!!.avisos)
        }
    }

    @Test
    fun `contrato suspenso, inadimplente, fora do horario ou no limite do plano avisa`() = runTest {
        comBanco { banco, escopo ->
            banco.contrato(status = "suspenso")
            // A suspended contract gives no contract to the entry, only the warning, so the car
            // enters as a regular customer.
            val suspenso = locais(banco).reconhecer("ABC1D23", "U1")!!
            assertNull(suspenso.contrato)
            assertEquals(listOf("Contrato 42 suspenso: entrada como avulso."), suspenso.avisos)

            // Inadimplente e fora dos dias do plano (só dias úteis): entra, com os dois avisos.
            banco.execute("UPDATE contratos SET status = 'inadimplente' WHERE id = 'C1'")
            // Only one car at a time from here on. Nothing is in the yard yet, so the limit does
            // not apply to this call.
            banco.execute("UPDATE planos_contrato SET dias_semana = '1,2,3,4,5', max_veiculos_simultaneos = 1 WHERE id = 'P1'")
            val inadimplente = locais(banco).reconhecer("ABC1D23", "U1")!!
            assertEquals(TipoDaEstadia.MENSALISTA, inadimplente.contrato?.tipo)
            // An overdue contract still enters as a monthly customer. The warnings come in this
            // order: contract status first, then schedule.
            assertEquals(listOf("Contrato 42 inadimplente.", "Fora do horário do plano."), inadimplente.avisos)

            // Com o carro do plano já no pátio, o próximo entra avulso ligado ao contrato.
            banco.estadiaNoPatio("E1", "DEF2G34", "contrato_id" to "C1", "tipo" to "mensalista")
            // E1 has a different plate but is linked to C1 as a monthly stay, which fills the
            // one-car limit. The count follows the contract, not the plate.
            val noLimite = locais(banco).reconhecer("ABC1D23", "U1")!!
            assertEquals(ContratoNaEntrada("C1", TipoDaEstadia.AVULSO), noLimite.contrato)
        }
    }
}
