package com.normetra.operador.saida

import com.normetra.dominio.TecladoDePlaca
import com.normetra.operador.caixa.DecisaoDoCaixa
import com.normetra.operador.consulta.ConferenciaDoQR
import com.normetra.operador.consulta.DestinoDoQR
import com.normetra.operador.consulta.LeitorDeQRDoTicket
import com.normetra.operador.consulta.QRConferido
import com.normetra.operador.desconto.AplicacaoDoDesconto
import com.normetra.operador.desconto.BaseDoDesconto
import com.normetra.operador.desconto.DescontoEscolhido
import com.normetra.operador.desconto.DescontoManualDaSaida
import com.normetra.operador.desconto.DescontosDaCobranca
import com.normetra.operador.dinheiro.MeioDePagamento
import com.normetra.operador.dinheiro.Recebimento
import com.normetra.operador.dinheiro.ValorDigitado
import com.normetra.operador.fila.MensagensDaFila
import com.normetra.operador.patio.EstadiaNoPatio
import com.normetra.operador.patio.HorarioDaUnidade
import com.normetra.operador.patio.comPlacaComecandoPor
import com.normetra.operador.patio.digitado
import com.normetra.operador.texto.NumeroDoTicket
import com.normetra.operador.vistoria.EstadiaDaVistoria
import com.normetra.operador.vistoria.MomentoDaVistoria
import com.normetra.operador.vistoria.OfertaDeVistoria
import com.normetra.operador.vistoria.VistoriasOferecidas
import com.powersync.PowerSyncException
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Fluxo de saída: acha a estadia no pátio pela placa ou pelo QR do ticket, mostra a conta calculada
 * por [calcular] e grava o recebimento por [registro].
 *
 * A busca e o cálculo correm na [escopo], cancelada junto com a tela. A gravação corre na
 * [escopoDaGravacao], para o registro terminar mesmo se a tela fechar no meio da escrita.
 */
class SaidaViewModel(
    private val escopo: CoroutineScope,
    private val escopoDaGravacao: CoroutineScope,
    estadias: Flow<List<EstadiaNoPatio>>,
    private val horario: HorarioDaUnidade,
    condicoes: CondicoesDaSaida,
    private val calcular: suspend (String, Instant, OpcoesDaCobranca) -> CalculoDaSaida,
    private val registro: RegistroDaSaida,
    private val unidadeId: String,
    private val agora: () -> Instant,
    /** Estadia já escolhida ao abrir a tela, se houver. */
    private val estadiaInicial: String?,
    /** Entrega a confirmar depois da saída da [estadiaInicial], se houver. */
    private val entregaAposASaida: EntregaAposASaida?,
    /** Pede a retirada do veículo depois do pagamento. */
    private val retirada: RetiradaAposOPagamento,
    /**
     * As vistorias oferecidas nesta unidade, se ela faz. Sem ela, a tela não oferece vistoria nenhuma
     * e a saída segue como sempre seguiu.
     */
    vistoria: OfertaDeVistoria?,
    conferenciaDoQR: ConferenciaDoQR,
    /** Para onde leva o QR de uma estadia que não está no pátio. */
    private val destinoDoQR: suspend (estadiaId: String) -> DestinoDoQR,
    /** Outros registros do mesmo cliente, mostrados na tela. */
    private val outrosRegistros: suspend (estadiaId: String, placa: String) -> List<String>,
    /**
     * A hora da baixa, quando o app retoma uma tela que já mostrou o valor. Null na baixa comum.
     */
    saidaCongelada: Instant?,
) : AplicacaoDoDesconto {
    private val _estado = MutableStateFlow<EtapaDaSaida>(EtapaDaSaida.Busca())
    private var escolhida: String? = null

    /** O instante da baixa, usado em todo cálculo da estadia escolhida. */
    private var inicioDaBaixa: Instant = saidaCongelada ?: agora()

    /** Se [inicioDaBaixa] veio junto com o app: é uma baixa que continua, não uma nova. */
    private var retomandoABaixa: Boolean = saidaCongelada != null

    /** Aviso que veio com a leitura do QR, mostrado junto com a conta. */
    private var avisoDoTicket: String? = null

    /** Se a estadia escolhida já teve a conta mostrada. */
    private var cobrancaMostrada: Boolean = false

    /** Se a estadia escolhida já apareceu na lista do pátio (`false` quando a placa nunca esteve aqui). */
    private var vistaNoPatio: Boolean = false

    /** Quem está no pátio: o que pode virar saída. */
    private val patio = estadias.stateIn(escopo, SharingStarted.Eagerly, emptyList())

    /** O leitor de QR da saída. Ver [LeitorDeQRDoTicket]. */
    private val leitor = LeitorDeQRDoTicket(conferenciaDoQR, escopo)

    /** O que a loja permite agora: a permissão do operador e a decisão do caixa. */
    private val liberacao: StateFlow<Liberacao> =
        combine(
            condicoes.permissaoDeSaida,
            condicoes.permissaoDeCaixa,
            condicoes.caixas.operacao(condicoes.usuarioId),
        ) { permissaoDeSaida, permissaoDeCaixa, operacao ->
            // Somente leitura e permissões vêm antes do caixa. Sem a permissão do caixa, a saída
            // sem receber (paga ou sem cobrança) continua possível.
            when {
                condicoes.somenteLeitura -> Liberacao(LiberacaoDaSaida.SOMENTE_LEITURA)
                !permissaoDeSaida -> Liberacao(LiberacaoDaSaida.SEM_PERMISSAO)
                !permissaoDeCaixa -> Liberacao(LiberacaoDaSaida.SEM_PERMISSAO, podeSair = true)
                else -> liberacaoDa(operacao.decisao)
            }
        }.stateIn(escopo, SharingStarted.Eagerly, Liberacao(LiberacaoDaSaida.VERIFICANDO))

    /**
     * This stays false until the flow emits, so BUSCAR is not offered on a bill computed before
     * then.
     */
    private val retiradaPermitida: StateFlow<Boolean> =
        retirada.permitida.stateIn(escopo, SharingStarted.Eagerly, false)

    val estado: StateFlow<EstadoDaSaidaDeVeiculo> =
        combine(
            _estado,
            liberacao,
            patio,
            OfertaDeVistoria.quandoPermitida(vistoria),
            leitor.estado,
        ) { atual, liberada, lista, oferta, leitura ->
            val liberacao = if (
                atual is EtapaDaSaida.Cobranca &&
                atual.semRecebimento &&
                liberada.podeSair
            ) {
                LiberacaoDaSaida.LIBERADA
            } else {
                liberada.situacao
            }
            EstadoDaSaidaDeVeiculo(
                etapa = atual,
                liberacao = liberacao,
                encontradas = if (atual is EtapaDaSaida.Busca) {
                    // Lot matches are built only while searching. Other steps get an empty list.
                    comPlacaComecandoPor(lista, atual.teclado.digitado, horario)
                } else {
                    emptyList()
                },
                vistoriaDeSaida = oferta?.let { vistorias -> vistoriaDeSaida(atual, vistorias) },
                leitura = leitura,
            )
        }.stateIn(escopo, SharingStarted.Eagerly, EstadoDaSaidaDeVeiculo())

    /** A vistoria de saída do carro na tela, se a saída não está gravando. `null` fecha a seção. */
    private fun vistoriaDeSaida(atual: EtapaDaSaida, oferta: VistoriasOferecidas): EstadiaDaVistoria? =
        when {
            // Durante a gravação a vistoria não aparece.
            atual is EtapaDaSaida.Cobranca && !atual.gravando ->
                oferta.da(
                    estadiaId = atual.estadiaId,
                    placa = atual.placa,
                    momento = MomentoDaVistoria.SAIDA,
                )
            atual is EtapaDaSaida.JaPaga && !atual.gravando ->
                oferta.da(estadiaId = atual.estadiaId, placa = atual.placa, momento = MomentoDaVistoria.SAIDA)
            else -> null
        }

    init {
        // The initial choice runs before the collectors start. It reads patio while patio may
        // still hold the empty initial list.
        if (estadiaInicial != null) escolher(estadiaInicial)
        // Quando a permissão de retirada muda, os destinos da cobrança na tela acompanham.
        escopo.launch { retiradaPermitida.collect { atualizarDestinos() } }
        escopo.launch { patio.collect(::conferirNoPatio) }
    }

    /**
     * A liberação e o caixa que recebe esta baixa, do que o Caixa decidiu sobre a loja.
     * Ver [com.normetra.operador.caixa.DecisaoDoCaixa].
     */
    private fun liberacaoDa(decisao: DecisaoDoCaixa): Liberacao =
        when (decisao) {
            is DecisaoDoCaixa.Caixa -> Liberacao(
                LiberacaoDaSaida.LIBERADA,
                decisao.caixa.id,
                decisao.caixa.treinamento,
                true,
            )
            DecisaoDoCaixa.SemCaixa -> Liberacao(LiberacaoDaSaida.LIBERADA, podeSair = true)
            is DecisaoDoCaixa.Impedido -> Liberacao(
                LiberacaoDaSaida.doImpedimento(decisao.motivo),
                podeSair = true,
            )
        }

    /**
     * Se a estadia escolhida, já vista no pátio, sai dele enquanto a conta está na tela, a tela avisa
     * para não receber.
     */
    private fun conferirNoPatio(lista: List<EstadiaNoPatio>) {
        // With no stay chosen, as in Busca, lot changes are ignored.
        val escolhida = escolhida ?: return
        if (lista.any { it.id == escolhida }) {
            vistaNoPatio = true
            return
        }
        val atual = _estado.value
        val naTela = (atual is EtapaDaSaida.Cobranca && !atual.gravando) ||
            (atual is EtapaDaSaida.JaPaga && !atual.gravando)
        // Only a stay that was actually seen on the lot and then left triggers the warning. A stay
        // absent from the start never flips to NAO_RECEBA.
        if (vistaNoPatio && naTela) {
            _estado.value = NAO_RECEBA_NA_TELA
        }
    }

    /** Refaz os destinos da cobrança na tela e desfaz o destino já escolhido. */
    private fun atualizarDestinos() {
        // The previous destination may no longer be offered, so it is cleared and must be picked
        // again.
        val cobranca = _estado.value as? EtapaDaSaida.Cobranca ?: return
        _estado.value = cobranca.copy(destinos = destinosDisponiveis(), destino = null)
    }

    /** Buscar o carro só é opção quando a retirada é permitida e não há entrega pendente. */
    private fun destinosDisponiveis(): List<DestinoDoCarro> =
        if (retiradaPermitida.value && entregaDaEscolhida() == null) DestinoDoCarro.entries else emptyList()

    fun teclar(tecla: Char) = editarBusca { it.teclar(tecla) }

    fun apagar() = editarBusca(TecladoDePlaca::apagar)

    fun limpar() = editarBusca(TecladoDePlaca::limpar)

    fun irPara(posicao: Int) = editarBusca { it.irPara(posicao) }

    /** Abre a conta da estadia escolhida. */
    fun escolher(estadiaId: String) {
        escolher(estadiaId, aviso = null)
    }

    private fun escolher(estadiaId: String, aviso: String?) {
        // A choice only counts from Busca. Taps or scans while a bill is calculating or shown are
        // ignored.
        if (_estado.value !is EtapaDaSaida.Busca) return
        escolhida = estadiaId
        avisoDoTicket = aviso
        cobrancaMostrada = false
        // Right after init the patio list may still be the empty initial value. In that case this
        // is false, and conferirNoPatio turns it true when the real list arrives.
        vistaNoPatio = patio.value.any { it.id == estadiaId }
        _estado.value = EtapaDaSaida.Calculando
        // A resumed screen keeps the instant it carried, but only for its first choice. The flag
        // is cleared next, so any later choice takes a fresh instant from agora().
        if (!retomandoABaixa) inicioDaBaixa = agora()
        retomandoABaixa = false
        escopo.launch {
            val resultado = calcular(estadiaId, inicioDaBaixa, OpcoesDaCobranca())
            _estado.value = etapaDo(resultado)
        }
    }

    fun lerQR() {
        if (_estado.value !is EtapaDaSaida.Busca) return
        leitor.abrir()
    }

    fun permissaoVerificada(concedida: Boolean) = leitor.permissaoVerificada(concedida)

    fun permissaoRespondida(concedida: Boolean) = leitor.permissaoRespondida(concedida)

    fun fecharLeitura() = leitor.fechar()

    fun qrLido(conteudo: String?) = leitor.qrLido(conteudo, ::saidaDoQR)

    /**
     * O que fazer com um QR já conferido: se a estadia está no pátio, abre direto. Se não está,
     * pergunta o destino e, se a leitura ainda está aberta, abre a estadia indicada ou recusa.
     */
    private suspend fun saidaDoQR(qr: QRConferido.Valido) {
        val estadiaId = qr.campos.estadiaId.toString()
        // A stay already on the lot opens directly without asking destinoDoQR.
        val local = patio.value.firstOrNull { it.id == estadiaId }
        if (local != null) {
            abrirDoQR(local.id, aviso = null)
            return
        }
        val qrDoTicket = destinoDoQR(estadiaId)
        // A leitura foi fechada enquanto se consultava: nada a fazer.
        if (leitor.estado.value == null) return
        when (qrDoTicket) {
            DestinoDoQR.NoPatio -> abrirDoQR(estadiaId, aviso = null)
            is DestinoDoQR.Recusado -> leitor.recusar(qrDoTicket.motivo)
            is DestinoDoQR.PelaValida -> abrirDoQR(qrDoTicket.estadiaId, qrDoTicket.avisoNaCobranca)
        }
    }

    private fun abrirDoQR(estadiaId: String, aviso: String?) {
        // The reader is closed before choosing. escolher() only acts from Busca, so a second
        // decoded QR arriving during Calculando is dropped.
        leitor.fechar()
        escolher(estadiaId, aviso)
    }

    /** Marca ou desmarca "ticket perdido" e recalcula o valor. */
    fun marcarTicketPerdido(perdido: Boolean) {
        val cobranca = _estado.value as? EtapaDaSaida.Cobranca ?: return
        // An unchanged flag skips the recalculation.
        if (cobranca.ticketPerdido == perdido) return
        recalcular(cobranca) { it.copy(ticketPerdido = perdido) }
    }

    override fun base(): BaseDoDesconto? {
        val cobranca = _estado.value as? EtapaDaSaida.Cobranca ?: return null
        if (cobranca.gravando) return null
        return BaseDoDesconto(
            valorBruto = cobranca.valorBruto,
            // O serviço não entra na base do desconto: só a estadia.
            disponivel = cobranca.totalDaEstadia - cobranca.valorDosServicos + cobranca.manualDescontado,
            // Na reabertura, a base é o quanto falta cobrar, sem contar o que já se pagou antes.
            devidoSemOManual = cobranca.reabertura?.let {
                (it.totalDaEstadia + cobranca.manualDescontado - it.pagoAntes).coerceAtLeast(0)
            },
        )
    }

    override fun escolherDesconto(desconto: DescontoEscolhido?) {
        // recalcular() returns early while writing, so a discount cannot change a bill being
        // saved.
        val cobranca = _estado.value as? EtapaDaSaida.Cobranca ?: return
        recalcular(cobranca) {
            // Escolher um desconto cadastrado descarta o desconto manual.
            it.copy(descontos = DescontosDaCobranca(desconto))
        }
    }

    override fun lancarManual(manual: DescontoManualDaSaida?) {
        val cobranca = _estado.value as? EtapaDaSaida.Cobranca ?: return
        recalcular(cobranca) {
            it.copy(descontos = it.descontos.copy(manual = manual))
        }
    }

    /** Recalcula a conta com as `opcoes` ajustadas. O valor exibido sempre vem do [calcular]. */
    private fun recalcular(
        cobranca: EtapaDaSaida.Cobranca,
        ajustar: (OpcoesDaCobranca) -> OpcoesDaCobranca,
    ) {
        if (cobranca.gravando) return
        // Setting Calculando makes every Cobranca-only action a no-op until the new result lands,
        // so edits cannot race the recalculation.
        _estado.value = EtapaDaSaida.Calculando
        escopo.launch {
            val resultado = calcular(cobranca.estadiaId, inicioDaBaixa, ajustar(cobranca.opcoes))
            _estado.value = etapaDo(resultado)
        }
    }

    fun teclarRecebido(digito: Char) = editarRecebido { it.teclar(digito) }

    fun apagarRecebido() = editarRecebido { it.apagar() }

    fun usarSugestao(centavos: Long) = editarRecebido { ValorDigitado(centavos) }

    fun escolherMeio(meio: MeioDePagamento) {
        val cobranca = _estado.value as? EtapaDaSaida.Cobranca ?: return
        if (cobranca.gravando) return
        _estado.value = cobranca.copy(meio = meio)
    }

    /** Liga ou desliga o misto. Recomeça o recebimento: o que estava digitado era de outro modo. */
    fun usarMisto(misto: Boolean) {
        val cobranca = _estado.value as? EtapaDaSaida.Cobranca ?: return
        // Mixed mode needs something to charge. Toggling it discards parts and the typed value,
        // because they were entered under the other mode.
        if (cobranca.gravando || cobranca.total <= 0 || misto == cobranca.misto) return
        _estado.value = cobranca.copy(recebido = ValorDigitado(), erro = null, partes = emptyList(), misto = misto)
    }

    /** Põe no teclado o que falta receber. */
    fun usarORestante() {
        val cobranca = _estado.value as? EtapaDaSaida.Cobranca ?: return
        // This reads restante from the bill taken here. editarRecebido reads the state again and
        // returns early while writing.
        editarRecebido { ValorDigitado(cobranca.restante) }
    }

    /**
     * Registra uma parte. Em dinheiro, pode passar do que falta e o troco é dela; nos outros meios,
     * não pode passar do que falta.
     */
    fun adicionarParte() {
        val cobranca = _estado.value as? EtapaDaSaida.Cobranca ?: return
        if (cobranca.gravando) return

        val digitado = cobranca.recebido.centavos
        val restante = cobranca.restante
        val recusa = when {
            restante <= 0 -> "O total já foi recebido. Remova uma parte para mudar."
            digitado <= 0 -> "Digite o valor desta parte."
            // Only cash may exceed what is left. With nothing left or nothing typed, the part is
            // refused for any payment method.
            digitado > restante && !cobranca.emDinheiro -> "O valor passa do que falta receber."
            else -> null
        }
        if (recusa != null) {
            mostrarErro(cobranca, recusa)
            return
        }

        val parte = ParteDoPagamento(
            meio = cobranca.meio,
            valor = minOf(digitado, restante),
            recebido = digitado.takeIf { cobranca.emDinheiro },
        )
        _estado.value = cobranca.copy(
            partes = cobranca.partes + parte,
            recebido = ValorDigitado(),
            erro = null,
        )
    }

    fun removerParte(indice: Int) {
        val cobranca = _estado.value as? EtapaDaSaida.Cobranca ?: return
        if (cobranca.gravando) return
        _estado.value = cobranca.copy(
            erro = null,
            partes = cobranca.partes.filterIndexed { posicao, _ -> posicao != indice },
        )
    }

    fun escolherDestino(destino: DestinoDoCarro) {
        val cobranca = _estado.value as? EtapaDaSaida.Cobranca ?: return
        if (cobranca.gravando || destino !in cobranca.destinos) return
        _estado.value = cobranca.copy(erro = null, destino = destino)
    }

    /**
     * Recebe. Se o valor mudou entre o cálculo e a confirmação, não cobra o valor antigo em silêncio:
     * mostra o novo e pede outra confirmação.
     */
    fun receber() {
        val cobranca = _estado.value as? EtapaDaSaida.Cobranca ?: return
        if (cobranca.gravando) return
        // The components come out in constructor order: situacao, caixa id, the caixa's
        // treinamento flag, podeSair. Only a Caixa decision fills the middle two; SemCaixa and
        // Impedido leave them unset.
        val (liberada, caixaId, caixaDoTurno, podeSair) = liberacao.value

        if (cobranca.semRecebimento) {
            encerrarSemRecebimento(cobranca, liberada, podeSair)
            return
        }

        if (liberada != LiberacaoDaSaida.LIBERADA) {
            mostrarErro(cobranca, liberada.aviso)
            return
        }

        // Cada estadia guarda se foi registrada em treinamento; só um caixa no mesmo modo a recebe.
        if (caixaDoTurno != null && cobranca.treinamento != caixaDoTurno) {
            mostrarErro(
                cobranca,
                if (cobranca.treinamento) {
                    "Estadia registrada no modo treinamento: receba com o caixa aberto no modo treinamento."
                } else {
                    "Estadia registrada fora do modo treinamento: receba com o caixa aberto fora do modo treinamento."
                },
            )
            return
        }

        // When destinations are offered, one must be chosen before receiving. The same rule
        // applies without a charge.
        if (cobranca.destinos.isNotEmpty() && cobranca.destino == null) {
            mostrarErro(cobranca, "Escolha se o cliente já está com o carro ou se é preciso buscá-lo.")
            return
        }

        if (cobranca.misto && cobranca.restante > 0) {
            mostrarErro(cobranca, "Ainda falta receber parte do total.")
            return
        }

        // A null change means the typed value does not cover the total.
        if (cobranca.troco == null) {
            mostrarErro(cobranca, "O valor recebido é menor que o total.")
            return
        }

        // gravando goes up before the launch, so every editing entry point returns early until the
        // write finishes. The coroutine gets the pre-write snapshot.
        _estado.value = cobranca.copy(gravando = true, erro = null)
        escopoDaGravacao.launch { confirmar(cobranca, caixaId) }
    }

    /** Encerra uma saída sem recebimento: grava sem caixa e sem mexer em dinheiro. */
    private fun encerrarSemRecebimento(cobranca: EtapaDaSaida.Cobranca, liberacao: LiberacaoDaSaida, podeSair: Boolean) {
        // Here only podeSair matters. No caixa or treinamento check is done, since no money is
        // moved.
        if (!podeSair) {
            mostrarErro(cobranca, liberacao.aviso)
            return
        }

        if (cobranca.destinos.isNotEmpty() && cobranca.destino == null) {
            mostrarErro(cobranca, "Escolha se o cliente já está com o carro ou se é preciso buscá-lo.")
            return
        }

        _estado.value = cobranca.copy(gravando = true, erro = null)
        escopoDaGravacao.launch { confirmar(cobranca, caixaId = null) }
    }

    /**
     * Libera a saída de uma estadia já paga, sem conta nem dinheiro. Respeita a mesma trava da
     * liberação que a cobrança respeita.
     */
    fun liberarPaga() {
        val paga = _estado.value as? EtapaDaSaida.JaPaga ?: return
        if (paga.gravando) return
        val atual = liberacao.value
        // A paid release follows podeSair, like a no-charge exit. An Impedido decision does not
        // block it.
        if (!atual.podeSair) {
            _estado.value = paga.copy(erro = atual.situacao.aviso)
            return
        }
        _estado.value = paga.copy(gravando = true, erro = null)
        escopoDaGravacao.launch {
            _estado.value = try {
                registro.saidaDaPaga(paga.estadiaId, inicioDaBaixa)
                // A paid release always ends with zero total and zero change, and it always tries
                // the pending delivery.
                EtapaDaSaida.Concluida(
                    placa = paga.placa,
                    total = 0L,
                    recebido = null,
                    troco = 0L,
                    entrega = entregaDaEscolhida()?.let { entregar(it) },
                    pagaAntes = true,
                    baixaNaEntrada = paga.baixaNaEntrada,
                )
            } catch (e: PowerSyncException) {
                // A gravação no banco do aparelho falhou.
                paga.copy(erro = "Não foi possível gravar a saída no aparelho. Tente de novo.")
            }
        }
    }

    /**
     * Volta para a busca da placa. Bloqueado enquanto a conta é calculada ou um recebimento está
     * sendo gravado.
     */
    fun voltarABusca() {
        val atual = _estado.value
        // Leaving during Calculando or a write would let a late result overwrite the search
        // screen.
        if (atual is EtapaDaSaida.Calculando) return
        if (atual is EtapaDaSaida.Cobranca && atual.gravando) return
        if (atual is EtapaDaSaida.JaPaga && atual.gravando) return
        // Clearing the choice stops the lot watch, drops the delivery and makes retomada() return
        // no instant.
        escolhida = null
        avisoDoTicket = null
        _estado.value = EtapaDaSaida.Busca()
    }

    /**
     * O que a tela precisa para retomar esta baixa: a estadia escolhida, o pedido de entrega e o
     * instante da baixa.
     */
    fun retomada(): RetomadaDaSaida =
        RetomadaDaSaida(
            estadiaId = escolhida,
            pedidoParaEntregar = entregaDaEscolhida()?.pedidoId,
            saidaCongelada = inicioDaBaixa.takeIf { escolhida != null },
        )

    private suspend fun confirmar(cobranca: EtapaDaSaida.Cobranca, caixaId: String?) {
        // Recalcula logo antes de gravar: se o total difere do que foi mostrado, mostra o novo valor.
        val novo = calcular(cobranca.estadiaId, inicioDaBaixa, cobranca.opcoes)

        // JaPaga, not found or impeded replaces the bill without writing anything.
        if (novo !is CalculoDaSaida.Calculado) {
            // Não há mais conta a cobrar: mostra o que o cálculo devolveu.
            _estado.value = etapaDo(novo)
            return
        }

        // The new bill keeps the operator's choices of received value, destination, method and
        // mixed mode. It still needs a second receber() to be written.
        if (novo.total != cobranca.total) {
            val recalculada = cobrancaDe(novo)
            _estado.value = recalculada.copy(
                erro = "O valor mudou. Confira e confirme de novo.",
                // O operador não precisa escolher tudo outra vez por causa de um preço novo.
                recebido = cobranca.recebido,
                destino = cobranca.destino,
                meio = cobranca.meio,
                misto = cobranca.misto,
            )
            return
        }

        val total = novo.total
        // O valor recebido só é guardado quando há o que cobrar, em dinheiro e sem pagamento misto.
        val recebido = if (total <= 0 || !cobranca.emDinheiro || cobranca.misto) null else cobranca.recebido.centavos
        // With no destinations offered, the car is taken as already with the client.
        val destino = cobranca.destino ?: DestinoDoCarro.COM_O_CLIENTE

        val resultado: EtapaDaSaida = try {
            registro.registrar(
                SaidaCobrada(
                    calculo = novo,
                    unidadeId = unidadeId,
                    caixaId = caixaId,
                    recebido = recebido,
                    destino = destino,
                    meio = cobranca.meio,
                    partes = cobranca.partes,
                    pagoEm = agora(),
                ),
            )
            if (cobranca.misto) {
                EtapaDaSaida.Concluida(
                    placa = novo.estadia.placa,
                    total = total,
                    recebido = null,
                    troco = cobranca.partes.sumOf { it.troco },
                    partes = cobranca.partes,
                )
            } else {
                EtapaDaSaida.Concluida(
                    placa = novo.estadia.placa,
                    total = total,
                    recebido = recebido,
                    troco = (recebido ?: total) - total,
                    // Sem valor a receber, não há meio de pagamento a mostrar.
                    meio = cobranca.meio.takeIf { total > 0 },
                )
            }.copy(
                reabertura = novo.reabertura,
                semCobranca = novo.semCobrancaNova,
            ).let { concluida ->
                when (destino) {
                    // Only a car already with the client confirms the pending delivery.
                    // Destinations are empty while a delivery is pending, so BUSCAR and a delivery
                    // never meet.
                    DestinoDoCarro.COM_O_CLIENTE -> concluida.copy(entrega = entregaDaEscolhida()?.let { entregar(it) })
                    // Uma falha ao pedir o veículo não desfaz o pagamento: vira mensagem.
                    DestinoDoCarro.BUSCAR -> concluida.copy(retirada = pedirRetirada(novo.estadia.id))
                }
            }
        } catch (_: EstadiaForaDoPatio) {
            NAO_RECEBA_NA_TELA
        } catch (_: CobrancaMudouNaSaida) {
            // The charge changed at write time. The bill is recalculated with the same instant and
            // options, and the warning goes on it only if it is still a Cobranca.
            val outra = etapaDo(calcular(cobranca.estadiaId, inicioDaBaixa, cobranca.opcoes))
            if (outra is EtapaDaSaida.Cobranca) {
                outra.copy(erro = "O valor mudou. Confira e confirme de novo.")
            } else {
                outra
            }
        } catch (_: PowerSyncException) {
            // The snapshot taken before gravando was set to true still has gravando false.
            // Restoring it unlocks editing, keeps the parts and the typed value, and lets the
            // operator confirm again.
            cobranca.copy(erro = "Não foi possível gravar a saída no aparelho. Tente de novo.")
        }

        _estado.value = resultado
    }

    /**
     * Grava o pedido de retirada e devolve o que dizer ao operador. Uma falha aqui não desfaz o
     * pagamento, já registrado.
     */
    private suspend fun pedirRetirada(estadiaId: String): String? =
        try {
            // The payment is already written. Only the pickup request can fail here, and its
            // failure becomes text.
            MensagensDaFila.da(retirada.solicitar(estadiaId))
        } catch (_: PowerSyncException) {
            "Pagamento registrado, mas o pedido de retirada não foi gravado: Não foi possível gravar no aparelho. Tente de novo."
        }

    /** A entrega pendente só vale para a estadia com que a tela abriu. */
    private fun entregaDaEscolhida(): EntregaAposASaida? =
        entregaAposASaida?.takeIf { escolhida == estadiaInicial }

    private suspend fun entregar(entrega: EntregaAposASaida): String {
        // Uma falha na entrega não desfaz o recebimento: vira mensagem para o operador.
        val erro = try {
            MensagensDaFila.da(entrega.entregar(entrega.pedidoId))
        } catch (_: PowerSyncException) {
            "Não foi possível gravar no aparelho. Tente de novo."
        }
        // The returned text covers success as well, so entrega always holds a message once a
        // delivery was attempted.
        return if (erro == null) "Veículo entregue ao cliente." else "Saída registrada, mas a entrega não foi gravada: $erro"
    }

    private suspend fun etapaDo(resultado: CalculoDaSaida): EtapaDaSaida =
        when (resultado) {
            is CalculoDaSaida.Calculado -> cobrancaDe(resultado)
            is CalculoDaSaida.JaPaga -> {
                // A paid stay counts as shown too, for the same not-found handling.
                cobrancaMostrada = true
                EtapaDaSaida.JaPaga(
                    estadiaId = resultado.estadia.id,
                    placa = resultado.estadia.placa,
                    numeroTicket = NumeroDoTicket.naTela(resultado.estadia.numeroTicket),
                    avisoDoTicket = avisoDoTicket,
                    outrosRegistros = outrosRegistros(resultado.estadia.id, resultado.estadia.placa.orEmpty()),
                    mensalista = resultado.estadia.mensalista,
                    avisoDoMensalista = "Mensalista: sem cobrança. É só liberar o carro."
                        .takeIf { resultado.estadia.baixaNaEntrada },
                    baixaNaEntrada = resultado.estadia.baixaNaEntrada,
                )
            }
            // NAO_RECEBA only replaces a bill already shown. On a first lookup the stay is
            // reported as not found.
            CalculoDaSaida.EstadiaNaoEncontrada ->
                // Se a conta já foi mostrada e a estadia sumiu, avisa para não receber.
                if (cobrancaMostrada) {
                    NAO_RECEBA_NA_TELA
                } else {
                    EtapaDaSaida.Impedida(CalculoDaSaida.EstadiaNaoEncontrada.mensagem)
                }
            is CalculoDaSaida.Impedimento -> EtapaDaSaida.Impedida(resultado.mensagem)
        }

    private suspend fun cobrancaDe(resultado: CalculoDaSaida.Calculado): EtapaDaSaida.Cobranca {
        val estadia = resultado.estadia
        val total = resultado.total
        // This is set before returning, so a later recalculation that no longer finds the stay
        // shows NAO_RECEBA instead of a plain error.
        cobrancaMostrada = true
        return EtapaDaSaida.Cobranca(
            estadiaId = estadia.id,
            placa = estadia.placa,
            numeroTicket = NumeroDoTicket.naTela(estadia.numeroTicket),
            entrada = horario.daEntrada(estadia.entradaEm),
            saida = horario.dataEHora(resultado.saidaEm),
            permanencia = Permanencia.texto(resultado.entradaEm, resultado.saidaEm),
            // A composição sai do detalhamento do preço: o que se mostra é o mesmo que se cobra, linha a
            // linha. O contrato do mensalista entra como a primeira linha, sem valor.
            linhas = listOfNotNull(
                resultado.mensalista?.let {
                    // The contract line carries zero, so it never changes the total.
                    LinhaDaCobranca("Contrato · dentro do horário do plano", 0L)
                },
            ) + resultado.resultado.detalhamento.map { LinhaDaCobranca(DescricaoDaLinha.de(it), it.valor) } +
                // Os serviços lançados entram como linhas próprias.
                resultado.servicos.map { LinhaDaCobranca(it.descricao, it.valorTotal) },
            total = total,
            recebido = ValorDigitado(),
            sugestoes = Recebimento.sugestoes(total),
            // Avisa quando o valor veio de uma tabela publicada depois da entrada.
            avisoDaTabela = "Tabela publicada depois da entrada: valor pela primeira tabela posterior".takeIf { resultado.tabelaPosterior },
            destinos = destinosDisponiveis(),
            treinamento = estadia.treinamento,
            opcoes = resultado.opcoes,
            valorBruto = resultado.valorBruto,
            manualDescontado = resultado.descontos.manual?.let { resultado.descontado(it.tipo.valor) } ?: 0L,
            avisoDaReabertura = TextosDaReabertura.aviso(
                resultado.cobradoAntes,
                resultado.reabertura,
                resultado.descontos.escolhido != null || resultado.descontos.manual != null,
            ),
            avisoDoMensalista = resultado.mensalista?.let(TextosDoMensalista::aviso),
            valorDosServicos = resultado.valorDosServicos,
            avisoDoTicket = avisoDoTicket,
            outrosRegistros = outrosRegistros(estadia.id, estadia.placa.orEmpty()),
            reabertura = resultado.reabertura,
            totalDaEstadia = resultado.totalDaEstadia,
            mensalista = estadia.mensalista,
        )
    }

    private fun mostrarErro(cobranca: EtapaDaSaida.Cobranca, mensagem: String?) {
        _estado.value = cobranca.copy(erro = mensagem)
    }

    private fun editarBusca(mudar: (TecladoDePlaca) -> TecladoDePlaca) {
        val busca = _estado.value as? EtapaDaSaida.Busca ?: return
        _estado.value = busca.copy(teclado = mudar(busca.teclado))
    }

    /** Edita o recebido da cobrança, bloqueado enquanto a confirmação está sendo gravada. */
    private fun editarRecebido(mudar: (ValorDigitado) -> ValorDigitado) {
        val cobranca = _estado.value as? EtapaDaSaida.Cobranca ?: return
        if (cobranca.gravando) return
        _estado.value = cobranca.copy(recebido = mudar(cobranca.recebido), erro = null)
    }
}


private const val ABRIR_CAIXA =
    "Abrir caixa"

private const val VER_CAIXA =
    "Ver caixa"

/**
 * Used when charge, payment and exit all wait to upload. The next message covers the exit alone.
 */
private const val TUDO_SOBE =
    "A cobrança, o pagamento e a saída sobem para o servidor assim que houver conexão."

private const val SO_A_SAIDA_SOBE =
    "A saída sobe para o servidor assim que houver conexão."

private const val ERRO_AO_GRAVAR =
    "Não foi possível gravar a saída no aparelho. Tente de novo."

private const val RECEBIDO_MENOR =
    "O valor recebido é menor que o total."

private const val VALOR_MUDOU =
    "O valor mudou. Confira e confirme de novo."

private const val INFORME_A_PARTE =
    "Digite o valor desta parte."

private const val PARTE_ACIMA_DO_RESTANTE =
    "O valor passa do que falta receber."

private const val PARTES_COMPLETAS =
    "O total já foi recebido. Remova uma parte para mudar."

private const val FALTA_RECEBER =
    "Ainda falta receber parte do total."

private const val ENTREGUE =
    "Veículo entregue ao cliente."

/**
 * Ends with a colon and space so the failure detail can be appended right after it.
 */
private const val ENTREGA_NAO_GRAVADA =
    "Saída registrada, mas a entrega não foi gravada: "

private const val RETIRADA_NAO_GRAVADA =
    "Pagamento registrado, mas o pedido de retirada não foi gravado: "

private const val ESCOLHA_O_DESTINO =
    "Escolha se o cliente já está com o carro ou se é preciso buscá-lo."

/**
 * This and the next message cover the two sides of a training-mode mismatch between the stay and
 * the open cash register.
 */
private const val ESTADIA_DE_TREINAMENTO =
    "Estadia registrada no modo treinamento: receba com o caixa aberto no modo treinamento."

private const val ESTADIA_FORA_DO_TREINAMENTO =
    "Estadia registrada fora do modo treinamento: receba com o caixa aberto fora do modo treinamento."

private const val NAO_RECEBA =
    "A cobrança não foi registrada: esta estadia foi encerrada ou cancelada em outro aparelho. " +
        "Não receba o valor; se já recebeu, devolva ou registre no caixa."

/**
 * Etapa mostrada quando a estadia foi encerrada ou cancelada em outro aparelho:
 * a cobrança não foi registrada e o valor não deve ser recebido.
 */
internal val NAO_RECEBA_NA_TELA = EtapaDaSaida.Impedida(
    NAO_RECEBA,
    true,
)

/**
 * Emite recibo a saída já paga ou concluída, salvo quando a baixa foi feita na entrada.
 */
val EtapaDaSaida.emiteRecibo: Boolean
    get() = when (this) {
        is EtapaDaSaida.JaPaga -> !this.baixaNaEntrada
        is EtapaDaSaida.Concluida -> !this.baixaNaEntrada
        else -> false
    }
