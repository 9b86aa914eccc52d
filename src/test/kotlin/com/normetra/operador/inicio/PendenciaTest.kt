/*
 * Tests the home screen card that shows the next pending pickup order. Skipping an order is stored
 * only in this computer's preferences, while accepting one writes to the database. pendencia
 * builds PendenciaDaHomeViewModel over FilaLocal's order flow and a live FILA_ACEITAR permission.
 * The test opens the card twice over the same database and preferences. It checks that a skip
 * survives reopening and that a permission arriving later through the synced table enables
 * accepting.
 */
package com.normetra.operador.inicio

import com.normetra.dados.Permissao
import com.normetra.dados.PermissoesLocais
import com.normetra.operador.armazenamento.Preferencias
import com.normetra.operador.fila.ATUALIZACAO_DA_ESPERA
import com.normetra.operador.fila.FilaLocal
import com.normetra.operador.fila.Relogio
import com.normetra.operador.patio.AGORA
import com.normetra.operador.patio.PAPEL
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
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class PendenciaTest {
    /**
     * Map-backed preferences, so the test can read the stored key directly.
     */
    private class PreferenciasEmMemoria : Preferencias {
        val valores = mutableMapOf<String, String>()
        override fun ler(chave: String) = valores[chave]
        override fun gravar(chave: String, valor: String) { valores[chave] = valor }
        override fun apagar(chave: String) { valores.remove(chave) }
    }

    /** Como MontagemDoOperador.pendenciaDoInicio monta o cartão da Home. */
    private fun pendencia(banco: PowerSyncDatabase, escopo: CoroutineScope, preferencias: Preferencias): PendenciaDaHomeViewModel {
        val filaLocal = FilaLocal(banco)
        return PendenciaDaHomeViewModel(
            escopo = escopo,
            escopoDaGravacao = escopo,
            pedidos = filaLocal.pedidos(UNIDADE),
            relogio = Relogio.aCada(ATUALIZACAO_DA_ESPERA) { AGORA },
            podeAceitar = PermissoesLocais(banco).observar(USUARIO, UNIDADE, Permissao.FILA_ACEITAR),
            somenteLeitura = false,
            acoes = filaLocal,
            usuarioId = USUARIO,
            preferencias = preferencias,
            agora = { AGORA },
        )
    }

    @Test
    fun `passar fica so neste computador e aceitar grava o pedido`() = runBlocking {
        comBanco { banco ->
            banco.usuarioCom()
            banco.execute("INSERT INTO unidades (id, nome, fuso_horario, status) VALUES (?, 'Centro', 'America/Sao_Paulo', 'ativa')", listOf(UNIDADE))
            banco.estadiaNoPatio("e-1", "ABC1D23", AGORA - 2.hours)
            banco.estadiaNoPatio("e-2", "XYZ9K88", AGORA - 1.hours)
            // e-1 was requested 10 minutes ago and e-2 5 minutes ago; the card shows e-1 first.
            FilaLocal(banco).solicitar("e-1", USUARIO, AGORA - 10.minutes)
            FilaLocal(banco).solicitar("e-2", USUARIO, AGORA - 5.minutes)
            val preferencias = PreferenciasEmMemoria()
            val escopo = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            try {
                val home = pendencia(banco, escopo, preferencias)
                val primeira = withTimeout(10_000) { home.estado.ate { it.pendencia != null } }.pendencia!!
                assertEquals("ABC1D23" to false, primeira.item.placa to primeira.podeAceitar)
                // Sem FILA_ACEITAR o toque não faz nada.
                home.aceitar()
                // Both orders are still solicitado.
                assertEquals(listOf("solicitado", "solicitado"), banco.linhas("SELECT status FROM pedidos_retirada").map { it["status"] })

                // Skipping moves the card to e-2 and stores only e-1's pedidoId, without touching
                // the database.
                home.passar()
                withTimeout(10_000) { home.estado.ate { it.pendencia?.item?.placa == "XYZ9K88" } }
                assertEquals(primeira.item.pedidoId, preferencias.ler(CHAVE_DOS_PEDIDOS_PASSADOS))
                assertEquals(listOf("solicitado", "solicitado"), banco.linhas("SELECT status FROM pedidos_retirada").map { it["status"] })

                // A permissão chega pelo sync; a Home reabre e lembra o que passou.
                banco.execute("INSERT INTO papel_permissoes (id, papel_id, permissao_id) VALUES ('pp-f', ?, ?)", listOf(PAPEL, "p-${Permissao.FILA_ACEITAR.name}"))
                // A new card over the same preferences still skips e-1, so it shows e-2.
                val reaberta = pendencia(banco, escopo, preferencias)
                val segunda = withTimeout(10_000) { reaberta.estado.ate { it.pendencia?.podeAceitar == true } }.pendencia!!
                assertEquals("XYZ9K88", segunda.item.placa)
                reaberta.aceitar()
                // After accepting, a message appears and no order is left: e-1 stays skipped and
                // e-2 is accepted.
                val aceita = withTimeout(10_000) { reaberta.estado.ate { it.mensagem != null && it.pendencia == null } }
                assertEquals(false, aceita.aceitando)
                assertEquals(
                    mapOf("estadia_id" to "e-2", "status" to "aceito", "aceito_por" to USUARIO),
                    banco.linhas("SELECT estadia_id, status, aceito_por FROM pedidos_retirada WHERE status <> 'solicitado'").single(),
                )
            } finally {
                escopo.cancel()
            }
        }
    }
}
