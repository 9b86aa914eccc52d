package com.normetra.operador.fila

import com.normetra.dados.MudancaDaVez
import com.normetra.dados.MudancaDoPedido
import com.normetra.dados.StatusDoPedido
import com.normetra.dados.ValidacaoDaEntrega
import com.normetra.operador.autorizacao.AutorizacaoOnline
import com.normetra.operador.autorizacao.AutorizacaoPedida
import com.normetra.operador.autorizacao.ResultadoDaAutorizacao
import com.normetra.operador.consulta.ConferenciaDoQR
import com.normetra.operador.leitura.PermissaoDaCamera
import com.powersync.PowerSyncException
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Tudo o que a tela da fila precisa, montado num lugar só.
 *
 * [escopo]: onde a assinatura do quadro e a conferência do ticket correm.
 * [escopoDaGravacao]: onde correm as gravações.
 */
class FilaViewModel(
    private val escopo: CoroutineScope,
    private val escopoDaGravacao: CoroutineScope,
    pedidos: Flow<List<PedidoDaFila>>,
    private val rodizio: RodizioDaUnidade,
    relogio: Flow<Instant>,
    permissoes: PermissoesDaFila,
    private val acoes: AcoesDaFila,
    /** Quem valida o supervisor que autoriza a entrega sem pagamento. */
    private val autorizacao: AutorizacaoOnline,
    /** Quem opera a tela: vai no "por quem" da gravação. */
    private val usuarioId: String,
    private val agora: () -> Instant,
    /** A conferência do QR lido do ticket. */
    conferenciaDoQR: ConferenciaDoQR,
) {
    /** O andamento de quem opera, que a fila não sabe nem precisa saber. */
    private val andamento = MutableStateFlow(Andamento())

    private val somenteLeitura = permissoes.somenteLeitura

    /**
     * Until the permission flow emits, this reads false, so delivering without payment counts as
     * not allowed.
     */
    private val semPagamentoPermitido: StateFlow<Boolean> =
        permissoes.podeEntregarSemPagamento.stateIn(escopo, SharingStarted.Eagerly, false)

    private val conferencia = ConferenciaDoTicket(conferenciaDoQR)

    private val entregas = EntregaDoPedido(acoes, usuarioId, agora)

    private val regras = Rodizio(usuarioId)

    /** O quadro da tela: a fila, as permissões, o rodízio e o andamento, combinados. */
    val estado: StateFlow<EstadoDaFila> = combine(
        pedidos.combine(relogio) { lista, instante ->
            Quadro(ResumoDaFila.de(lista, instante), lista, instante)
        },
        permissoes.podeAceitar.combine(permissoes.podeSolicitar) { aceita, solicita ->
            aceita to solicita
        },
        rodizio.atendentes.combine(rodizio.regra) { atendentes, regra -> atendentes to regra },
        andamento,
    ) { quadro, (aceita, solicita), (atendentes, regra), atual ->
        val resumo = quadro.resumo
        // Items and pedidos are paired by position, and zip stops at the shorter list. The pairing
        // relies on ResumoDaFila keeping one item per pedido, in the same order.
        val recorte = resumo.itens.zip(quadro.pedidos) { item, pedido ->
            val vez = regras.vezDoPedido(pedido, regra, quadro.agora)
            PedidoNaTela(item, acoesDo(item.status, aceita, solicita, vez), vez)
        }
        // Turn actions are offered only to someone who can accept and is not read-only.
        val vez = regras.estado(atendentes, quadro.pedidos, regra, aceita && !somenteLeitura, atual.gravandoVez)
        EstadoDaFila(
            false,
            resumo,
            recorte,
            atual.gravando,
            atual.mensagem,
            atual.entrega,
            atual.leitura,
            vez,
        )
    }.stateIn(escopo, SharingStarted.Eagerly, EstadoDaFila())

    /** As ações a mostrar num cartão. */
    private fun acoesDo(
        status: StatusDoPedido,
        podeAceitar: Boolean,
        podeSolicitar: Boolean,
        vez: VezDoPedido?,
    ): List<AcaoDoPedido> {
        // Quem só consulta não opera nada.
        if (somenteLeitura) return emptyList()
        // getValue throws for a status that is missing from ETAPA_SEGUINTE, so the map must cover
        // every status. Next steps need permission to accept and a turn that is not someone
        // else's. Cancelling depends only on podeSolicitar.
        val etapas = ETAPA_SEGUINTE.getValue(status).takeIf {
            podeAceitar && vez !is VezDoPedido.DeOutro
        } ?: emptyList()
        return etapas + listOfNotNull(AcaoDoPedido.CANCELAR.takeIf { podeSolicitar })
    }

    /**
     * Grava no rodízio da unidade. Uma gravação por vez: enquanto uma não
     * volta, as outras são ignoradas.
     */
    fun ficarDisponivel() = gravarVez {
        // agora() is read when the launched write runs, not when the button is tapped.
        acoes.ficarDisponivel(rodizio.unidadeId, usuarioId, agora())
    }

    fun pausar() = gravarVez {
        acoes.pausar(rodizio.unidadeId, usuarioId)
    }

    fun sairDaVez() = gravarVez {
        acoes.sairDaVez(rodizio.unidadeId, usuarioId, agora())
    }

    private fun gravarVez(mudanca: suspend () -> MudancaDaVez) {
        if (andamento.value.gravandoVez) return
        andamento.update { it.copy(gravandoVez = true) }
        escopoDaGravacao.launch {
            val mensagem = try {
                MensagensDaFila.da(mudanca())
            } catch (excecao: PowerSyncException) {
                "Não foi possível gravar no aparelho. Tente de novo."
            }
            andamento.update { it.copy(gravandoVez = false, mensagem = mensagem) }
        }
    }

    fun aceitar(pedido: PedidoNaTela) = gravarEtapa(pedido.item) {
        acoes.aceitar(it.pedidoId, it.versao, usuarioId, agora())
    }

    fun aCaminho(pedido: PedidoNaTela) = gravarEtapa(pedido.item) {
        acoes.aCaminho(it.pedidoId, agora())
    }

    fun pronto(pedido: PedidoNaTela) = gravarEtapa(pedido.item) {
        acoes.pronto(it.pedidoId, agora())
    }

    fun cancelar(pedido: PedidoNaTela) = gravarEtapa(pedido.item) {
        acoes.cancelar(it.pedidoId, agora())
    }

    /** Abre a entrega do pedido, fechando a leitura do ticket. */
    fun entregar(pedido: PedidoNaTela) {
        val item = pedido.item
        andamento.update {
            it.copy(
                entrega = EntregaEmAndamento(item.pedidoId, item.estadiaId, item.placa),
                leitura = null,
            )
        }
    }

    /**
     * Grava uma etapa do pedido, uma por vez. Uma falha do PowerSync vira
     * mensagem, não queda.
     */
    private fun gravarEtapa(item: ItemDaFila, mudanca: suspend (ItemDaFila) -> MudancaDoPedido) {
        if (andamento.value.gravando != null) return
        andamento.update { it.copy(gravando = item.pedidoId) }
        escopoDaGravacao.launch {
            val mensagem = try {
                MensagensDaFila.da(mudanca(item))
            } catch (excecao: PowerSyncException) {
                "Não foi possível gravar no aparelho. Tente de novo."
            }
            andamento.update { it.copy(gravando = null, mensagem = mensagem) }
        }
    }

    fun dispensarMensagem() = andamento.update { it.copy(mensagem = null) }

    /**
     * Fecha a janela da entrega. Gravando, a janela fica.
     */
    fun fecharEntrega() = andamento.update { atual ->
        atual.takeUnless { it.entrega?.gravando == true }?.copy(entrega = null) ?: atual
    }

    fun confirmarEntrega() {
        val entrega = andamento.value.entrega ?: return
        // With the charge open, confirming does nothing. Delivery then goes only through
        // entregarSemPagamento.
        if (entrega.gravando || entrega.cobrancaEmAberto) return
        editarEntrega { it.copy(gravando = true, erro = null) }
        escopoDaGravacao.launch {
            conferirPagamentoEEntregar(entrega)
        }
    }

    /**
     * Entrega com a cobrança em aberto. Sem permissão para entregar sem
     * pagamento, pede a autorização do supervisor; com ela, entrega em nome
     * de quem opera.
     */
    fun entregarSemPagamento() {
        val entrega = andamento.value.entrega ?: return
        if (!entrega.cobrancaEmAberto || entrega.gravando || entrega.pedindoAutorizacao) return
        // Uses the permission copied into the delivery when it stopped at the open charge, not the
        // current flow value.
        if (!entrega.semPagamentoPermitido) {
            editarEntrega { it.copy(erro = null, pedindoAutorizacao = true) }
            return
        }
        editarEntrega { it.copy(gravando = true, erro = null) }
        escopoDaGravacao.launch {
            conferirPagamentoEEntregar(entrega, autorizadaPor = usuarioId)
        }
    }

    fun digitarEmailDoSupervisor(email: String) =
        editarEntrega { it.copy(emailDoSupervisor = email, erro = null) }

    fun digitarSenhaDoSupervisor(senha: String) =
        editarEntrega { it.copy(senhaDoSupervisor = senha, erro = null) }

    /**
     * O "Autorizar" da entrega sem pagamento: manda e-mail e senha do
     * supervisor e prossegue pela decisão.
     */
    fun autorizarEntrega() {
        val entrega = andamento.value.entrega ?: return
        if (!entrega.pedindoAutorizacao || entrega.gravando) return
        editarEntrega { it.copy(gravando = true, erro = null) }
        escopoDaGravacao.launch {
            // E-mail and password are the values captured when Autorizar was tapped. Edits typed
            // while the request runs are not sent.
            val autorizada = autorizacao.autorizar(
                rodizio.unidadeId,
                AutorizacaoPedida.ENTREGA_SEM_PAGAMENTO,
                entrega.emailDoSupervisor,
                entrega.senhaDoSupervisor,
            )
            when (autorizada) {
                // A entrega fica autorizada pelo supervisor, não pelo
                // operador logado.
                is ResultadoDaAutorizacao.Autorizada ->
                    conferirPagamentoEEntregar(entrega, autorizadaPor = autorizada.usuarioId)

                is ResultadoDaAutorizacao.Recusada ->
                    editarEntrega {
                        // A senha recusada sai do estado.
                        it.copy(gravando = false, erro = autorizada.mensagem, senhaDoSupervisor = "")
                    }
            }
        }
    }

    fun cancelarAutorizacao() =
        editarEntrega {
            // The request cannot be cancelled while it is being sent.
            if (it.gravando) it
            else it.copy(
                pedindoAutorizacao = false,
                erro = null,
                emailDoSupervisor = "",
                senhaDoSupervisor = "",
            )
        }

    /**
     * Abre o leitor vindo do cartão, com a estadia já conhecida, que a
     * conferência do QR usa.
     */
    fun lerTicket(pedido: PedidoNaTela) {
        val item = pedido.item
        // Opening the reader closes any open delivery, and entregar does the reverse, so the two
        // windows never show together.
        andamento.update {
            it.copy(
                entrega = null,
                leitura = LeituraDoTicket(item.pedidoId, item.estadiaId, item.placa),
            )
        }
    }

    /** A resposta da câmera. */
    fun permissaoVerificada(concedida: Boolean) =
        editarLeitura { it.copy(camera = it.camera.verificada(concedida)) }

    fun permissaoRespondida(concedida: Boolean) =
        editarLeitura { it.copy(camera = it.camera.respondida(concedida)) }

    fun fecharLeitura() = andamento.update { it.copy(leitura = null) }

    /**
     * Confere o ticket lido. Válido, fecha a leitura e abre a entrega validada
     * pelo QR; recusado, mostra o motivo e segue aberto para nova leitura. O
     * mesmo conteúdo não é conferido duas vezes seguidas.
     */
    fun ticketLido(conteudo: String?) {
        if (conteudo == null) return
        val leitura = andamento.value.leitura
        if (leitura == null || leitura.conferindo || leitura.camera != PermissaoDaCamera.CONCEDIDA) return
        // ultimoLido is kept after a refusal, so the same QR is ignored until a different content
        // is read.
        if (conteudo == leitura.ultimoLido) return
        editarLeitura { it.copy(ultimoLido = conteudo, conferindo = true) }
        // The check runs in escopo, not escopoDaGravacao, because it only reads. The new delivery
        // takes its ids from the leitura captured before the launch.
        escopo.launch {
            // editarLeitura returns Unit, never null, so the elvis branch runs only when there is
            // no reason to refuse.
            conferencia.motivoDaRecusa(conteudo, leitura.estadiaId)
                ?.let { motivo -> editarLeitura { it.copy(conferindo = false, motivo = motivo) } }
                ?: andamento.update {
                    it.copy(
                        leitura = null,
                        entrega = EntregaEmAndamento(
                            pedidoId = leitura.pedidoId,
                            estadiaId = leitura.estadiaId,
                            placa = leitura.placa,
                            validacao = ValidacaoDaEntrega.QR,
                        ),
                    )
                }
        }
    }

    /**
     * Confere o pagamento da estadia antes de entregar. Em aberto, só entrega
     * com autorização; sem ela, para na cobrança.
     */
    private suspend fun conferirPagamentoEEntregar(
        entrega: EntregaEmAndamento,
        autorizadaPor: String? = null,
    ) {
        val pagamento = entregas.pagamento(entrega.estadiaId)
        // FORA_DO_APARELHO stops with gravando false and the window open, so the user can retry
        // later.
        when (pagamento) {
            PagamentoDaEntrega.FORA_DO_APARELHO -> editarEntrega {
                it.copy(
                    gravando = false,
                    erro = "A estadia não está mais no aparelho: não dá para conferir o pagamento.",
                )
            }

            // An open charge is delivered only with an author. Any other payment state delivers
            // with no author.
            PagamentoDaEntrega.EM_ABERTO ->
                if (autorizadaPor == null) paraNaCobrancaEmAberto()
                else entregar(entrega, pagamento, autorizadaPor)

            else -> entregar(entrega, pagamento)
        }
    }

    /**
     * Para na cobrança em aberto, dizendo se quem opera pode entregar sem
     * pagamento.
     */
    private fun paraNaCobrancaEmAberto() = editarEntrega {
        it.copy(
            gravando = false,
            cobrancaEmAberto = true,
            semPagamentoPermitido = semPagamentoPermitido.value,
        )
    }

    private suspend fun entregar(
        entrega: EntregaEmAndamento,
        pagamento: PagamentoDaEntrega,
        autorizadaPor: String? = null,
    ) {
        val resultado = entregas.entregar(
            pedidoId = entrega.pedidoId,
            estadiaId = entrega.estadiaId,
            validacao = entrega.validacao,
            pagamento = pagamento,
            autorizadaPor = autorizadaPor,
        )
        // Feita closes the window and moves its message to the screen. NaoGravada keeps the window
        // open with gravando false, so confirming again retries the write.
        when (resultado) {
            is ResultadoDaEntrega.Feita ->
                andamento.update { it.copy(entrega = null, mensagem = resultado.mensagem) }

            is ResultadoDaEntrega.NaoGravada ->
                editarEntrega { it.copy(gravando = false, erro = resultado.mensagem) }
        }
    }

    /**
     * Does nothing when no delivery is open, so a result that arrives after the window is gone
     * changes nothing.
     */
    private fun editarEntrega(mudanca: (EntregaEmAndamento) -> EntregaEmAndamento) =
        andamento.update { atual -> atual.copy(entrega = atual.entrega?.let(mudanca)) }

    /**
     * Likewise, does nothing when no reading is open.
     */
    private fun editarLeitura(mudanca: (LeituraDoTicket) -> LeituraDoTicket) =
        andamento.update { atual -> atual.copy(leitura = atual.leitura?.let(mudanca)) }
}

// O aviso quando a estadia do pedido não está mais no banco deste aparelho.
const val ESTADIA_FORA_DO_APARELHO =
    "A estadia não está mais no aparelho: não dá para conferir o pagamento."

// As ações que levam o pedido adiante a partir de cada estado.
internal val ETAPA_SEGUINTE = mapOf(
    StatusDoPedido.SOLICITADO to listOf(AcaoDoPedido.ACEITAR),
    StatusDoPedido.ACEITO to listOf(AcaoDoPedido.A_CAMINHO),
    StatusDoPedido.A_CAMINHO to listOf(AcaoDoPedido.PRONTO),
    // Pronto: dá para entregar ou ler o ticket.
    StatusDoPedido.PRONTO to listOf(AcaoDoPedido.ENTREGAR, AcaoDoPedido.LER_TICKET),
)
