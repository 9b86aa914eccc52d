/*
 * Tests the pickup queue screen, from the attendant's turn through each order status to delivery,
 * including delivery of an unpaid stay with supervisor authorization. fila builds FilaViewModel
 * over live flows from FilaLocal and PermissoesLocais. comFila seeds the user, a unit and a stay,
 * and owns the scope. Orders are written straight to the database with FilaLocal.solicitar, and
 * the view model picks them up through its order flow. The supervisorPode list sets which
 * permission codes the supervisor authorization accepts, which splits the two tests into an
 * authorized case and a refused one.
 */
package com.normetra.operador.fila

import com.normetra.dados.Permissao
import com.normetra.dados.PermissoesLocais
import com.normetra.dados.StatusDoPedido
import com.normetra.operador.consulta.ConferenciaDoQR
import com.normetra.operador.patio.AGORA
import com.normetra.operador.patio.UNIDADE
import com.normetra.operador.patio.USUARIO
import com.normetra.operador.patio.ate
import com.normetra.operador.patio.autorizacaoDoSupervisor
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

class FilaTest {
    /** Como MontagemDoOperador.fila monta a tela. */
    private fun fila(banco: PowerSyncDatabase, escopo: CoroutineScope, supervisorPode: List<String>): FilaViewModel {
        // One FilaLocal serves both the read flows and the actions the screen writes.
        val filaLocal = FilaLocal(banco)
        val permissoes = PermissoesLocais(banco)
        // ENTREGA_SEM_PAGAMENTO is observed here, but comFila never grants it, so delivering an
        // unpaid stay always needs the supervisor.
        return FilaViewModel(
            escopo = escopo,
            escopoDaGravacao = escopo,
            pedidos = filaLocal.pedidos(UNIDADE),
            rodizio = filaLocal.rodizio(UNIDADE),
            relogio = Relogio.aCada(ATUALIZACAO_DO_PRAZO) { AGORA },
            permissoes = PermissoesDaFila(
                podeAceitar = permissoes.observar(USUARIO, UNIDADE, Permissao.FILA_ACEITAR),
                podeSolicitar = permissoes.observar(USUARIO, UNIDADE, Permissao.FILA_SOLICITAR),
                podeEntregarSemPagamento = permissoes.observar(USUARIO, UNIDADE, Permissao.ENTREGA_SEM_PAGAMENTO),
                somenteLeitura = false,
            ),
            acoes = filaLocal,
            autorizacao = autorizacaoDoSupervisor(supervisorPode),
            usuarioId = USUARIO,
            agora = { AGORA },
            conferenciaDoQR = ConferenciaDoQR("rede", UNIDADE) { _, _ -> null },
        )
    }

    /**
     * Waits for an order in the given status that offers actions while nothing is being saved, so
     * the next action is not sent while the previous write is still pending. Returns the first
     * order in that status.
     */
    private suspend fun FilaViewModel.pedido(status: StatusDoPedido): PedidoNaTela =
        withTimeout(10_000) { estado.ate { e -> e.pedidos.any { it.item.status == status && it.acoes.isNotEmpty() } && e.gravando == null } }
            .pedidos.first { it.item.status == status }

    /**
     * The user gets only FILA_ACEITAR and FILA_SOLICITAR.
     */
    private suspend fun comFila(supervisorPode: List<String>, bloco: suspend (PowerSyncDatabase, FilaViewModel) -> Unit) =
        comBanco { banco ->
            banco.usuarioCom(Permissao.FILA_ACEITAR, Permissao.FILA_SOLICITAR)
            banco.execute("INSERT INTO unidades (id, nome, fuso_horario, status) VALUES (?, 'Centro', 'America/Sao_Paulo', 'ativa')", listOf(UNIDADE))
            // The stay has no charge, so delivery finds it unpaid.
            banco.estadiaNoPatio("e-1", "ABC1D23", AGORA - 1.hours)
            val escopo = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            try {
                // The view model is built inside the try, so the scope is cancelled even if the
                // test fails early.
                bloco(banco, fila(banco, escopo, supervisorPode))
            } finally {
                escopo.cancel()
            }
        }

    @Test
    fun `o atendente entra na vez e leva o pedido de aceito a entregue com o supervisor`() = runBlocking {
        // The supervisor may grant ENTREGA_SEM_PAGAMENTO, which is passed by its code.
        comFila(listOf(Permissao.ENTREGA_SEM_PAGAMENTO.codigo)) { banco, fila ->
            fila.ficarDisponivel()
            // Waits until the write of the turn shows up in the state.
            withTimeout(10_000) { fila.estado.ate { it.vez.minha == com.normetra.dados.StatusDaVez.DISPONIVEL } }
            // The turn is stored in fila_vez for this user.
            assertEquals("disponivel", banco.linhas("SELECT status FROM fila_vez WHERE usuario_id = ?", USUARIO).single()["status"])
            fila.pausar()
            // Waits for the pause to be saved before the order is created.
            withTimeout(10_000) { fila.estado.ate { it.vez.minha != com.normetra.dados.StatusDaVez.DISPONIVEL && !it.vez.gravando } }
            FilaLocal(banco).solicitar("e-1", USUARIO, AGORA)

            // Each step waits for the status the previous step produced: solicitado, aceito, a
            // caminho, pronto.
            fila.aceitar(fila.pedido(StatusDoPedido.SOLICITADO))
            fila.aCaminho(fila.pedido(StatusDoPedido.ACEITO))
            fila.pronto(fila.pedido(StatusDoPedido.A_CAMINHO))
            fila.entregar(fila.pedido(StatusDoPedido.PRONTO))
            // A estadia não foi paga: sem ENTREGA_SEM_PAGAMENTO, a entrega para na cobrança e pede o supervisor.
            fila.confirmarEntrega()
            // The delivery stops at the open charge.
            withTimeout(10_000) { fila.estado.ate { it.entrega?.cobrancaEmAberto == true } }
            fila.entregarSemPagamento()
            // Asking for an unpaid delivery opens the supervisor authorization.
            withTimeout(10_000) { fila.estado.ate { it.entrega?.pedindoAutorizacao == true } }
            fila.digitarEmailDoSupervisor("supervisor@rede.com")
            fila.digitarSenhaDoSupervisor("segredo")
            // The authorization accepts these credentials because ENTREGA_SEM_PAGAMENTO is in
            // supervisorPode.
            fila.autorizarEntrega()
            // A null entrega means the delivery dialog closed after it succeeded.
            withTimeout(10_000) { fila.estado.ate { it.entrega == null } }

            val pedido = banco.linhas("SELECT status, entrega_sem_pagamento_autorizada_por FROM pedidos_retirada").single()
            // The order stores the id of the supervisor who authorized it.
            assertEquals(mapOf("status" to "entregue", "entrega_sem_pagamento_autorizada_por" to "supervisor-1"), pedido)
            // Delivering the order closes the stay.
            assertEquals("encerrada", banco.linhas("SELECT status FROM estadias").single()["status"])
        }
    }

    @Test
    fun `supervisor sem a permissao nao libera e o pedido pode ser cancelado`() = runBlocking {
        // With an empty list the supervisor holds no permission, so the authorization is refused.
        comFila(emptyList()) { banco, fila ->
            FilaLocal(banco).solicitar("e-1", USUARIO, AGORA)
            fila.aceitar(fila.pedido(StatusDoPedido.SOLICITADO))
            fila.aCaminho(fila.pedido(StatusDoPedido.ACEITO))
            fila.pronto(fila.pedido(StatusDoPedido.A_CAMINHO))
            // Kept so that the same order can be cancelled after the refusal.
            val pronto = fila.pedido(StatusDoPedido.PRONTO)
            fila.entregar(pronto)
            fila.confirmarEntrega()
            withTimeout(10_000) { fila.estado.ate { it.entrega?.cobrancaEmAberto == true } }
            fila.entregarSemPagamento()
            fila.digitarEmailDoSupervisor("supervisor@rede.com")
            fila.digitarSenhaDoSupervisor("segredo")
            fila.autorizarEntrega()
            // The refusal shows up as an error on the delivery dialog.
            val recusada = withTimeout(10_000) { fila.estado.ate { it.entrega?.erro != null } }
            assertEquals("Este usuário não pode autorizar isto nesta unidade.", recusada.entrega?.erro)
            // The refused authorization leaves the order at pronto.
            assertEquals("pronto", banco.linhas("SELECT status FROM pedidos_retirada").single()["status"])

            // Closes the dialog and then cancels the order captured above.
            fila.fecharEntrega()
            fila.cancelar(pronto)
            // A cancelled order leaves the list, while its row stays in the table as cancelado.
            withTimeout(10_000) { fila.estado.ate { it.pedidos.isEmpty() } }
            assertEquals("cancelado", banco.linhas("SELECT status FROM pedidos_retirada").single()["status"])
        }
    }
}
