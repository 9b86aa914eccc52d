/*
 * Draws the operator's pickup-queue screen from the `FilaViewModel` state flow. It shows a
 * summary, the attendants' turn panel and one row per pedido with its action buttons, plus
 * delivery and ticket-reading dialogs whenever the state carries them. Buttons and keys only call
 * methods on `fila` or on the release view model, and the screen redraws from the next emitted
 * state. The one piece of local state is which pedido is being released without a ticket. That
 * choice swaps the whole list for the release panel and routes typed keys to the plate instead of
 * to the turn shortcuts.
 */
package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.text.font.FontWeight

import com.normetra.dados.ModoDaVez
import com.normetra.dados.StatusDaVez
import com.normetra.operador.fila.AcaoDaVez
import com.normetra.operador.fila.AcaoDoPedido
import com.normetra.operador.fila.EntregaEmAndamento
import com.normetra.operador.fila.EstadoDaVez
import com.normetra.operador.fila.FilaViewModel
import com.normetra.operador.fila.LeituraDoTicket
import com.normetra.operador.fila.LiberacaoSemTicketViewModel
import com.normetra.operador.fila.PedidoNaTela
import com.normetra.operador.fila.VezDoPedido
import com.normetra.operador.navegacao.Tela
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.LocalPmStatus
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType

import kotlinx.coroutines.CoroutineScope

/**
 * Tela da fila de retirada do operador. As teclas chegam por `aoTeclar`,
 * que despacha as ações da vez e, durante a liberação sem ticket, a
 * digitação da placa.
 */
@ComposicaoForaDaCobertura
@Composable
fun TelaDaFila(
    moldura: MolduraDaUnidade,
    tela: Tela.Fila,
    fila: FilaViewModel,
    criarLiberacao: (CoroutineScope, PedidoNaTela) -> LiberacaoSemTicketViewModel
) {
    // Each new state emitted by `fila.estado` recomposes the screen, and every read below uses
    // this snapshot.
    val estado by fila.estado.collectAsState()
    // While this holds a pedido, the body shows the release panel instead of the queue and keys go
    // to plate typing. Setting it back to null returns to the queue.
    var liberando by remember { mutableStateOf<PedidoNaTela?>(null) }
    val escopo = rememberCoroutineScope()
    // Keyed on `liberando`, so picking another pedido builds a fresh release view model and
    // clearing it drops the old one. The scope passed in is the composition's own, which is
    // cancelled when this screen leaves composition.
    val liberacao = remember(liberando) {
        liberando?.let { criarLiberacao(escopo, it) }
    }

    // Keyed only on `fila`, so the same lambda survives recompositions. This keeps the per-action
    // lambdas remembered in `PainelDaVez` from being rebuilt on every state change.
    val executarDaVez = remember(fila) {
        { acao: AcaoDaVez ->
            when (acao) {
                AcaoDaVez.FICAR_DISPONIVEL -> fila.ficarDisponivel()
                AcaoDaVez.PAUSAR -> fila.pausar()
                AcaoDaVez.SAIR_DA_VEZ -> fila.sairDaVez()
            }
        }
    }
    // Rebuilt whenever the state or the release changes, so the handler always tests the current
    // offered actions, saving flag and release.
    val aoTeclar = remember(estado, liberacao, executarDaVez) {
        { evento: KeyEvent ->
            var consumido = false
            // A shortcut match is thrown away while a release is open or a turn change is saving.
            // This stops shortcuts from firing behind the release panel or repeating during a
            // save.
            val acaoDaVez = Teclas.daVez(evento.key, estado.vez.acoes)
                ?.takeIf { liberacao == null && !estado.vez.gravando }
            if (acaoDaVez != null) {
                executarDaVez(acaoDaVez)
                consumido = true
            }
            // Plate keys are only looked up while a release is open. Because a turn shortcut needs
            // no release, a single key event can never trigger both paths.
            val digitoDaPlaca = liberacao?.let {
                Teclas.daPlaca(evento.key, evento.utf16CodePoint.toChar())
            }
            // Any other plate command, or none, leaves the key unconsumed.
            if (digitoDaPlaca is ComandoDaPlaca.Teclar) {
                liberacao?.teclarPlaca(digitoDaPlaca.tecla)
                consumido = true
            } else if (digitoDaPlaca == ComandoDaPlaca.Apagar) {
                liberacao?.apagarPlaca()
                consumido = true
            }
            // True only when one of the branches above acted on the key.
            consumido
        }
    }

    TelaDaUnidade(moldura, tela, "Fila de retirada", aoTeclar = aoTeclar) {
        // Closing the panel clears `liberando`, which in turn makes the remembered release view
        // model null again.
        if (liberacao != null) {
            PainelDaLiberacao(liberacao) { liberando = null }
        } else {
            TituloDeSecao(estado.resumo.tituloDaHome)
            Text(
                text = estado.resumo.resumo,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = tabular(PmType.corpo)
            )
            // Shown only when the summary carries a limit warning, in the same alert color that
            // rows above the limit use.
            estado.resumo.avisoDoLimite?.let { aviso ->
                Text(
                    text = aviso,
                    color = LocalPmStatus.current.statusAlertaText,
                    style = PmType.corpoSm,
                    fontWeight = FontWeight.Medium
                )
            }
            PainelDaVez(estado.vez, executarDaVez)
            // The dismiss reference is remembered on `fila`, so the button gets a stable callback
            // while the message stays up.
            estado.mensagem?.let { mensagem ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Confirmacao(mensagem)
                    val dispensar = remember(fila) { fila::dispensarMensagem }
                    BotaoTerciario("Dispensar", dispensar)
                }
            }

            // Waiting for loading to finish keeps the empty-queue text from flashing before the
            // first list arrives.
            if (!estado.carregando && estado.pedidos.isEmpty()) {
                Text(
                    text = "Nenhum pedido de retirada na fila.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = PmType.corpo
                )
            }

            // `ocupado` is true only for the row whose pedido id equals the one the state reports
            // as saving, so other rows stay usable.
            estado.pedidos.forEach { pedido ->
                LinhaDoPedido(
                    pedido = pedido,
                    ocupado = estado.gravando == pedido.item.pedidoId,
                    fila = fila,
                    aoLiberarSemTicket = {
                        liberando = pedido
                    }
                )
            }
        }
    }

    // Both dialogs are composed outside `TelaDaUnidade`, over the screen. Each appears only while
    // its part of the state is non-null, and both can be present at once.
    estado.entrega?.let { entrega ->
        val aoCobrar = remember(moldura, entrega) {
            { moldura.navegacao.abrirSaida(entrega.estadiaId, entrega.pedidoId) }
        }
        DialogoDaEntrega(entrega, fila, aoCobrar)
    }
    estado.leitura?.let { leitura ->
        DialogoDaLeitura(leitura, fila)
    }
}

/**
 * One queue row: the details column has weight 1 and the actions column weight 0.5, so the details
 * take 1 / 1.5 = two thirds of the row width.
 */
@ComposicaoForaDaCobertura
@Composable
private fun LinhaDoPedido(
    pedido: PedidoNaTela,
    ocupado: Boolean,
    fila: FilaViewModel,
    aoLiberarSemTicket: () -> Unit
) {
    val item = pedido.item
    val status = LocalPmStatus.current
    LinhaDeLista {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(PmSpacing.s1),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
                verticalAlignment = Alignment.CenterVertically
            ) {
                PlacaOuSemPlaca(item.placa)
                PilulaDeStatus(
                    texto = item.rotuloDoStatus,
                    fundo = if (item.acimaDoLimite) {
                        status.statusAlertaContainer
                    } else {
                        MaterialTheme.colorScheme.surfaceVariant
                    },
                    cor = if (item.acimaDoLimite) {
                        status.statusAlertaOnContainer
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }
                )
            }
            Text(
                text = item.veiculo,
                style = PmType.corpo
            )
            // A tabular style keeps the digits of the spot and waiting time aligned from row to
            // row.
            Text(
                text = "${item.vagaEOrigem} · ${item.espera}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = tabular(PmType.corpoSm)
            )
            // The attendant line, the turn pill and the pickup code are each drawn only when the
            // item carries them.
            item.comQuem?.let { comQuem ->
                Text(
                    text = comQuem,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = PmType.corpoSm
                )
            }
            pedido.vez?.let { vez ->
                VezNoPedido(vez)
            }
            item.codigoParaConferir?.let { codigo ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Rotulo("Código de retirada")
                    // The pickup code is shown so the operator can compare it with what the
                    // customer presents.
                    Text(text = codigo, style = PmType.codigo)
                }
            }
        }
        Acoes(pedido, ocupado, fila, aoLiberarSemTicket)
    }
}

/**
 * Painel da vez: o modo da retirada, os atendentes numerados na ordem
 * dos disponíveis e as ações da vez com seus atalhos.
 */
@ComposicaoForaDaCobertura
@Composable
private fun PainelDaVez(vez: EstadoDaVez, executar: (AcaoDaVez) -> Unit) {
    // The header pairs the title with a pill holding the turn's status text.
    Painel {
        Row(
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "Vez dos atendentes", style = PmType.titulo3)
            PilulaDeStatus(
                texto = vez.texto,
                fundo = MaterialTheme.colorScheme.surfaceVariant,
                cor = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Any mode other than rotation is described as free pickup.
        Text(
            text = if (vez.modo == ModoDaVez.RODIZIO) {
                "Retirada em rodízio: o pedido vai para o primeiro disponível da vez."
            } else {
                "Retirada livre: o primeiro que aceitar fica com o pedido."
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = PmType.corpoSm
        )
        // With nobody in the turn, this text is all that shows, because the loop below has nothing
        // to draw.
        if (vez.atendentes.isEmpty()) {
            Text(
                text = "Ninguém na vez.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = PmType.corpo
            )
        }
        // Only available attendants are numbered, by their position in this filtered list. For
        // example, with [A paused, B available, C available], B gets "1º · ", C gets "2º · " and A
        // has no prefix.
        val disponiveis = vez.atendentes.filter { it.status == StatusDaVez.DISPONIVEL }
        vez.atendentes.forEach { atendente ->
            val ordem = disponiveis.indexOf(atendente)
                .takeIf { it >= 0 }?.let { "${it + 1}º · " } ?: ""
            val nome = if (atendente.voce) "${atendente.nome} (você)" else atendente.nome
            Text(
                text = "$ordem$nome · ${atendente.rotulo}",
                fontWeight = if (atendente.voce) FontWeight.Medium else null,
                style = tabular(PmType.corpo)
            )
        }
        // The buttons are disabled while the turn is saving, which matches the check in the key
        // handler that blocks the same actions.
        if (vez.acoes.isNotEmpty()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2),
                verticalAlignment = Alignment.Top
            ) {
                vez.acoes.forEach { acao ->
                    val atalho = Teclas.nomeDoAtalhoDaVez(acao)
                    // Remembered per action so each button keeps a stable callback between
                    // recompositions.
                    val executarAcao = remember(executar, acao) {
                        { executar(acao) }
                    }
                    BotaoSecundario(
                        "${acao.rotulo} ($atalho)",
                        executarAcao,
                        habilitado = !vez.gravando
                    )
                }
            }
        }
    }
}

/** Alerta quando a sua vez venceu, sucesso na sua vez e neutro fora dela. */
@ComposicaoForaDaCobertura
@Composable
private fun VezNoPedido(vez: VezDoPedido) {
    val status = LocalPmStatus.current
    // Branch order matters: the expiry test must come before the plain `Sua` case, or an expired
    // turn would get the success colors.
    val (fundo, cor) = when {
        vez is VezDoPedido.Sua && vez.vencida ->
            status.statusAlertaContainer to status.statusAlertaOnContainer
        vez is VezDoPedido.Sua ->
            status.statusSucessoContainer to status.statusSucessoOnContainer
        else ->
            MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurfaceVariant
    }
    PilulaDeStatus(
        texto = vez.texto,
        fundo = fundo,
        cor = cor
    )
}

/**
 * Ações do pedido: a principal, as secundárias e, quando o pedido pode
 * ser entregue, a liberação sem ticket.
 */
@ComposicaoForaDaCobertura
@Composable
private fun RowScope.Acoes(
    pedido: PedidoNaTela,
    ocupado: Boolean,
    fila: FilaViewModel,
    aoLiberarSemTicket: () -> Unit
) {
    // Keyed on the pedido as well as `fila`, so each row's lambda always targets its own pedido.
    val executar = remember(fila, pedido) {
        { acao: AcaoDoPedido ->
            when (acao) {
                AcaoDoPedido.ACEITAR -> fila.aceitar(pedido)
                AcaoDoPedido.A_CAMINHO -> fila.aCaminho(pedido)
                AcaoDoPedido.PRONTO -> fila.pronto(pedido)
                AcaoDoPedido.ENTREGAR -> fila.entregar(pedido)
                AcaoDoPedido.LER_TICKET -> fila.lerTicket(pedido)
                AcaoDoPedido.CANCELAR -> fila.cancelar(pedido)
            }
        }
    }
    Column(
        modifier = Modifier.weight(0.5f),
        verticalArrangement = Arrangement.spacedBy(PmSpacing.s2),
        horizontalAlignment = Alignment.Start
    ) {
        // The primary button receives `ocupado` as its busy flag, while the secondaries and the
        // release button below are simply disabled while busy.
        pedido.principal?.let { principal ->
            val executarPrincipal = remember(executar, principal) {
                { executar(principal) }
            }
            BotaoPrimario(
                principal.rotulo,
                executarPrincipal,
                ocupado = ocupado
            )
        }
        pedido.secundarias.forEach { acao ->
            val executarSecundaria = remember(executar, acao) {
                { executar(acao) }
            }
            BotaoSecundario(
                acao.rotulo,
                executarSecundaria,
                Modifier.fillMaxWidth(),
                !ocupado
            )
        }
        // Release without a ticket is offered only when delivery is among the pedido's actions.
        // Pressing it sets `liberando` in `TelaDaFila`, which opens the release panel.
        if (AcaoDoPedido.ENTREGAR in pedido.acoes) {
            BotaoTerciario(
                "Liberar sem ticket",
                aoLiberarSemTicket,
                Modifier.fillMaxWidth(),
                !ocupado
            )
        }
    }
}

/**
 * Diálogo da entrega: autorização do supervisor, cobrança em aberto ou
 * conferência, conforme o estado da entrega. Só fecha por fora quando
 * não há autorização em curso.
 */
@ComposicaoForaDaCobertura
@Composable
fun DialogoDaEntrega(
    entrega: EntregaEmAndamento,
    fila: FilaViewModel,
    aoCobrar: () -> Unit
) {
    // Outside dismissal is ignored during authorization, so that flow only ends through the cancel
    // button or a completed authorization.
    val fecharEntrega = remember(entrega, fila) {
        {
            if (!entrega.pedindoAutorizacao) {
                fila.fecharEntrega()
            }
        }
    }
    AlertDialog(
        onDismissRequest = fecharEntrega,
        confirmButton = {
            when {
                // Precedence picks one primary button: authorization, then open charge, then error
                // retry, then plain delivery. For example, an error during authorization still
                // shows "Autorizar e entregar", with the error text below.
                entrega.pedindoAutorizacao -> {
                    val autorizar = remember(fila) { fila::autorizarEntrega }
                    BotaoPrimario(
                        "Autorizar e entregar",
                        autorizar,
                        ocupado = entrega.gravando
                    )
                }

                // This button leaves the dialog through `aoCobrar`, which opens the exit screen
                // for the stay and pedido instead of delivering here.
                entrega.cobrancaEmAberto -> {
                    BotaoPrimario(
                        "Cobrar e entregar",
                        aoCobrar,
                        habilitado = !entrega.gravando
                    )
                }

                // The retry button calls the same `confirmarEntrega` as the plain delivery button
                // and differs only in its label.
                entrega.erro != null -> {
                    val tentar = remember(fila) { fila::confirmarEntrega }
                    BotaoPrimario(
                        "Tentar de novo",
                        tentar,
                        ocupado = entrega.gravando
                    )
                }

                else -> {
                    val entregar = remember(fila) { fila::confirmarEntrega }
                    BotaoPrimario(
                        "Entregar",
                        entregar,
                        ocupado = entrega.gravando
                    )
                }
            }
        },
        dismissButton = {
            if (entrega.pedindoAutorizacao) {
                // During authorization the secondary button cancels the authorization. Otherwise
                // it closes the delivery through the same method as an outside dismissal.
                val cancelar = remember(fila) { fila::cancelarAutorizacao }
                BotaoTerciario(
                    "Cancelar autorização",
                    cancelar,
                    habilitado = !entrega.gravando
                )
            } else {
                val voltar = remember(fila) { fila::fecharEntrega }
                BotaoTerciario(
                    "Voltar",
                    voltar,
                    habilitado = !entrega.gravando
                )
            }
        },
        title = {
            Text(
                text = entrega.pergunta,
                style = PmType.titulo3
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(PmSpacing.s2),
                horizontalAlignment = Alignment.Start
            ) {
                // The body follows the same first two branches as the buttons, but the third
                // checks `confirmando`. When none of them match, only the error (if any) appears.
                when {
                    entrega.pedindoAutorizacao -> AutorizacaoDaEntrega(entrega, fila)

                    entrega.cobrancaEmAberto -> CobrancaEmAberto(entrega, fila)

                    entrega.confirmando -> Text(
                        text = conferenciaDaEntrega(entrega.validacao),
                        style = PmType.corpo
                    )
                }
                // The error is appended under whichever body branch was drawn.
                entrega.erro?.let { MensagemDeErro(it) }
            }
        }
    )
}

@ComposicaoForaDaCobertura
@Composable
private fun CobrancaEmAberto(entrega: EntregaEmAndamento, fila: FilaViewModel) {
    // The entregarSemPagamento button is offered whatever the role. What a press leads to is
    // decided by `entregarSemPagamento`.
    AvisoNeutro("A estadia ainda não foi paga: cobre e entregue pela saída.")
    val entregarSemPagamento = remember(fila) { fila::entregarSemPagamento }
    BotaoSecundario(
        "Entregar sem pagamento",
        entregarSemPagamento,
        Modifier.fillMaxWidth(),
        !entrega.gravando
    )
    // For roles without that permission, a note explains that a supervisor must authorize with
    // e-mail and password.
    if (!entrega.semPagamentoPermitido) {
        Text(
            text = "Seu papel não entrega sem pagamento: um supervisor autoriza com " +
                "e-mail e senha.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = PmType.corpoSm
        )
    }
}

@ComposicaoForaDaCobertura
@Composable
private fun AutorizacaoDaEntrega(entrega: EntregaEmAndamento, fila: FilaViewModel) {
    Text(
        text = "Autorização do supervisor: o carro sai com a cobrança em aberto, que " +
            "fica como pendência no servidor.",
        style = PmType.corpo
    )
    // Each keystroke goes to the view model, and the field shows whatever `entrega` then holds.
    val digitarEmail = remember(fila) { fila::digitarEmailDoSupervisor }
    Campo(
        "E-mail do supervisor",
        entrega.emailDoSupervisor,
        digitarEmail,
        habilitado = !entrega.gravando
    )
    val digitarSenha = remember(fila) { fila::digitarSenhaDoSupervisor }
    // Confirming the hidden password field calls the same `autorizarEntrega` as the dialog's
    // primary button.
    val autorizar = remember(fila) { fila::autorizarEntrega }
    // Both fields are disabled while the authorization is saving, so the credentials can't change
    // mid-request.
    Campo(
        "Senha do supervisor",
        entrega.senhaDoSupervisor,
        digitarSenha,
        oculto = true,
        habilitado = !entrega.gravando,
        aoConfirmar = autorizar
    )
}

/**
 * A leitura do QR do ticket; a permissão verificada, o ticket lido e o
 * fechamento vão para a fila.
 */
@ComposicaoForaDaCobertura
@Composable
fun DialogoDaLeitura(leitura: LeituraDoTicket, fila: FilaViewModel) {
    // The three callbacks are remembered on `fila`, so the QR dialog gets stable references while
    // the reading stays open.
    val permitir = remember(fila) { fila::permissaoVerificada }
    val ticketLido = remember(fila) { fila::ticketLido }
    val fechar = remember(fila) { fila::fecharLeitura }
    // The pedido id, the checking flag and the reason all come from the current reading state. A
    // verified permission, the ticket that was read and the close all go back to `fila`.
    DialogoDaLeituraDoQR(
        leitura.titulo,
        "Leia o QR do ticket com o leitor (ou cole o conteúdo) e tecle " +
            "Enter. O QR que confere abre a confirmação da entrega.",
        leitura.pedidoId,
        leitura.conferindo,
        leitura.motivo,
        permitir,
        ticketLido,
        fechar
    )
}
