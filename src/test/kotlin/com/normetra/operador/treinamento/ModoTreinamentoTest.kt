/*
 * Checks that training mode can be switched on only when no cashier is open on this device, and
 * that stays registered afterwards are marked as training. The rows give USR1, in unit U1, a role
 * holding the treinamento.usar permission, plus an open cashier on the test device.
 * ModoTreinamentoViewModel combines the permission, this device's cashier and the unit's cashier
 * mode from the local database. PatioLocal then reads the mode's current value when it writes a
 * stay.
 */
package com.normetra.operador.treinamento

import com.normetra.dados.PermissoesLocais
import com.normetra.operador.caixa.CaixaLocal
import com.normetra.operador.mapa.PreferenciasEmMemoria
import com.normetra.operador.mapa.comBanco
import com.normetra.operador.mapa.inserir
import com.normetra.operador.patio.ComplementoDaEntrada
import com.normetra.operador.patio.PatioLocal
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Test

class ModoTreinamentoTest {
    private val agora = { Instant.parse("2025-03-01T12:00:00Z") }
    private val aparelho = Uuid.random()

    @Test
    fun `liga o treinamento sem caixa aberto e as novas entradas o carregam`() = runTest {
        comBanco { banco, escopo ->
            banco.inserir("usuarios", "id" to "USR1", "status" to "ativo")
            // The user's link to unit U1 goes through role PAP1, which grants PER1, the
            // treinamento.usar permission.
            banco.inserir("papel_permissoes", "id" to "PP1", "papel_id" to "PAP1", "permissao_id" to "PER1")
            banco.inserir("permissoes", "id" to "PER1", "codigo" to "treinamento.usar")
            banco.inserir("usuario_unidades", "id" to "UU1", "usuario_id" to "USR1", "unidade_id" to "U1", "papel_id" to "PAP1", "ativo" to 1)
            banco.inserir("unidades", "id" to "U1", "nome" to "Centro", "modo_caixa" to "operador")
            // An open, non-training cashier on this device, which is the case that blocks
            // training.
            banco.inserir(
                "caixas", "id" to "CX1", "dispositivo_id" to aparelho.toString(), "operador_id" to "USR1", "status" to "aberto",
                "aberto_em" to "2025-03-01T08:00:00Z", "valor_abertura" to "100.00", "treinamento" to 0, "unidade_id" to "U1",
            )
            val modo = ModoTreinamento(PreferenciasEmMemoria())
            val permissoes = PermissoesLocais(banco)
            val caixaLocal = CaixaLocal(banco, agora)
            val vm = ModoTreinamentoViewModel(
                escopo, modo, { permissoes.observar("USR1", "U1", it) },
                caixaLocal.doAparelho(aparelho), caixaLocal.modoDaUnidade("U1"),
            )

            // Com o caixa aberto neste aparelho, não liga.
            vm.estado.first { it.situacao == SituacaoDoTreinamento.CAIXA_ABERTO }
            vm.alternar()
            // Toggling while the cashier is open shows the CAIXA_ABERTO warning and leaves the
            // mode off.
            assertEquals(SituacaoDoTreinamento.CAIXA_ABERTO.aviso, vm.estado.first { it.erro != null }.erro)
            assertFalse(modo.ligado())

            // The cashier is closed directly in the database. The view model follows the change to
            // LIBERADO without being rebuilt.
            banco.execute("UPDATE caixas SET status = 'fechado' WHERE id = 'CX1'")
            vm.estado.first { it.situacao == SituacaoDoTreinamento.LIBERADO }
            vm.alternar()
            assertTrue(vm.estado.first { it.ativo }.ativo)

            // A entrada registrada agora sai marcada como treinamento.
            val patio = PatioLocal(banco, agora, { modo.ativo.value }, { null })
            val aberta = patio.registrar("ABC1D23", "U1", aparelho, ComplementoDaEntrada())
            // treinamento is stored as 1 on the new stay.
            assertEquals(
                1L,
                banco.get("SELECT treinamento FROM estadias WHERE id = ?", listOf(aberta.estadiaId.toString())) { it.getLong(0)!! },
            )
        }
    }
}
