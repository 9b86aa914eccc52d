package com.normetra.operador.consulta

import com.normetra.dados.StatusDaEstadia
import com.normetra.dados.Timestamptz
import com.normetra.operador.leitura.PermissaoDaCamera
import com.normetra.operador.patio.EstadiaNoPatio
import com.normetra.operador.patio.HorarioDaUnidade
import com.normetra.operador.patio.ItemDoPatio
import com.normetra.operador.patio.comPlacaComecandoPor
import com.normetra.operador.patio.digitado
import com.normetra.operador.patio.item
import com.normetra.operador.saida.CalculoDaSaida
import com.normetra.operador.saida.Permanencia
import com.normetra.operador.texto.NumeroDoTicket
import com.normetra.operador.vistoria.EstadiaDaVistoria
import com.normetra.operador.vistoria.MomentoDaVistoria
import com.normetra.operador.vistoria.OfertaDeVistoria
import com.normetra.operador.vistoria.VistoriasOferecidas
import com.normetra.ticket.CamposQR
import com.normetra.ticket.descricaoDoVeiculo
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Ticket length in characters.
 */
private const val TAMANHO_DO_TICKET = 8

private const val SEM_VAGA = "Sem vaga"

private const val SEM_PERMANENCIA = "—"

private const val SEM_PLACA = "Estadia sem placa: sem histórico de visitas."

private const val CONFERINDO_O_TICKET = "Conferindo o ticket…"

/**
 * Consulta de estadias pela placa, pelo ticket ou pela leitura de um QR,
 * com o histórico de visitas da placa e as vistorias oferecidas para a
 * estadia consultada.
 */
internal class ConsultaViewModel(
    private val escopo: CoroutineScope,
    estadias: Flow<List<EstadiaNoPatio>>,
    private val horario: HorarioDaUnidade,
    private val busca: BuscaDaConsulta,
    /** Confere um QR antes de ele virar consulta. */
    private val conferenciaDoQR: ConferenciaDoQR,
    private val calcular: suspend (String, Instant) -> CalculoDaSaida,
    private val historico: suspend (placa: String, estadiaId: String?) -> HistoricoNaTela,
    private val agora: () -> Instant,
    /** A oferta de vistoria; opcional, sem ela a tela não oferece vistorias. */
    vistoria: OfertaDeVistoria?,
    /** Decide o que fazer com um QR válido cuja estadia não está na lista. */
    private val destinoDoQR: suspend (String) -> DestinoDoQR,
) {
    private val atual = MutableStateFlow(EstadoDaConsulta())

    /** A consulta em andamento; editar o pedido a cancela. */
    private var consulta: Job? = null

    val estado: StateFlow<EstadoDaConsulta> =
        combine(atual, estadias, OfertaDeVistoria.quandoPermitida(vistoria)) { estado, lista, oferta ->
            estado.copy(
                noPatio = if (estado.resultado == null) noPatio(estado, lista) else emptyList(),
                vistoriaDeSinistro = if (oferta != null) vistoriaDeSinistro(estado.resultado, oferta) else null,
                vistoriaDeEntrada = oferta?.let { vistoriaNoPatio(estado.resultado, it, MomentoDaVistoria.ENTRADA) },
                vistoriaDeSaida = oferta?.let { vistoriaNoPatio(estado.resultado, it, MomentoDaVistoria.SAIDA) },
            )
        }.stateIn(escopo, SharingStarted.Eagerly, EstadoDaConsulta())

    private fun vistoriaDeSinistro(
        resultado: ResultadoDaConsulta?,
        oferta: VistoriasOferecidas,
    ): EstadiaDaVistoria? {
        if (resultado == null) return null
        val estadiaId = resultado.estadiaId ?: return null
        return oferta.da(estadiaId, resultado.placa, MomentoDaVistoria.SINISTRO)
    }

    /** As vistorias de entrada e de saída só existem para um veículo no pátio. */
    private fun vistoriaNoPatio(
        resultado: ResultadoDaConsulta?,
        oferta: VistoriasOferecidas,
        momento: MomentoDaVistoria,
    ): EstadiaDaVistoria? {
        if (resultado == null) return null
        val patio = resultado.noPatio ?: return null
        return oferta.da(patio.estadiaId, resultado.placa, momento)
    }

    fun teclar(tecla: Char) = editar { it.copy(teclado = it.teclado.teclar(tecla)) }

    fun apagar() = editar { it.copy(teclado = it.teclado.apagar()) }

    fun limpar() = editar { it.copy(teclado = it.teclado.limpar()) }

    fun irPara(posicao: Int) = editar { it.copy(teclado = it.teclado.irPara(posicao)) }

    /**
     * The ticket is uppercased and cut to 8 characters. For example, "ab12cd34ef" becomes
     * "AB12CD34".
     */
    fun digitarTicket(texto: String) = editar { it.copy(ticket = texto.uppercase().take(8)) }

    /**
     * Changing mode throws away the typed plate and ticket.
     */
    fun mudarModo(modo: ModoDaConsulta) = editar { EstadoDaConsulta(modo = modo) }

    fun novaConsulta() = editar { EstadoDaConsulta() }

    /**
     * Abre um item do pátio: com ticket, consulta pelo ticket;
     * sem ticket, busca pela estadia.
     */
    fun abrir(item: ItemDoPatio) {
        // editar cancels any running lookup and starts a fresh state in ticket mode. With a
        // ticket, consultar then reads that ticket from this state.
        editar { EstadoDaConsulta(modo = ModoDaConsulta.TICKET, ticket = item.numeroTicket.orEmpty()) }
        if (item.numeroTicket != null) {
            consultar()
        } else {
            atual.update { it.copy(consultando = true) }
            consulta = escopo.launch { mostrarEstadia(busca.porId(item.estadiaId)) }
        }
    }

    /** Abre uma nova consulta direto pela estadia. */
    fun abrirEstadia(estadiaId: String) {
        novaConsulta()
        atual.update { it.copy(consultando = true) }
        consulta =
            escopo.launch {
                mostrarEstadia(busca.porId(estadiaId))
            }
    }

    /** Relê a mesma estadia já mostrada, sem olhar o que está digitado. */
    fun recarregar() {
        // This does nothing when no result is shown.
        val estadiaId = atual.value.resultado?.estadiaId ?: return
        consulta?.cancel()
        consulta =
            escopo.launch {
                mostrarEstadia(busca.porId(estadiaId))
            }
    }

    fun consultar() {
        val pedido = atual.value
        if (!pedido.podeConsultar) return
        // The request is captured before launching, so the lookup uses what was typed at this
        // moment.
        atual.value = pedido.copy(consultando = true)
        consulta = escopo.launch { consultarDe(pedido) }
    }

    fun lerQR() = editar { it.copy(leitura = LeituraDoQR()) }

    fun fecharLeitura() = atual.update { it.copy(leitura = null) }

    fun permissaoVerificada(concedida: Boolean) = editarLeitura { it.copy(camera = it.camera.verificada(concedida)) }

    fun permissaoRespondida(concedida: Boolean) = editarLeitura { it.copy(camera = it.camera.respondida(concedida)) }

    /**
     * O QR lido: confere e, se válido, consulta a estadia. Leituras que chegam
     * durante uma conferência, sem permissão de câmera ou repetindo o último
     * código lido são ignoradas.
     */
    fun qrLido(conteudo: String?) {
        val leitura = atual.value.leitura ?: return
        if (conteudo == null || leitura.conferindo) return
        if (leitura.camera != PermissaoDaCamera.CONCEDIDA) return
        // The same code seen again is dropped, so a camera that keeps reporting one frame triggers
        // a single check. A refused code stays refused until a different one is read.
        if (conteudo == leitura.ultimoLido) return
        // Both flags are set before the check starts, so reads that arrive during it are ignored.
        editarLeitura { it.copy(conferindo = true, ultimoLido = conteudo) }
        consulta =
            escopo.launch {
                when (val qr = conferenciaDoQR.conferir(conteudo)) {
                    is QRConferido.Recusado -> editarLeitura { it.copy(motivo = qr.motivo, conferindo = false) }
                    is QRConferido.Valido -> consultarDoQR(qr.campos)
                }
            }
    }

    /**
     * O roteamento de um QR válido: se a estadia está na lista, ela é mostrada;
     * senão, [destinoDoQR] decide entre consultar outra estadia com um aviso,
     * mostrar a ficha de fora do aparelho ou dar a estadia por não encontrada.
     * Se a leitura foi fechada durante a busca, nada é mostrado.
     */
    private suspend fun consultarDoQR(campos: CamposQR) {
        val id = campos.estadiaId.toString()
        val estadia = busca.porId(id)
        // destinoDoQR is asked only when the estadia is not found by its id.
        val destino: DestinoDoQR = if (estadia != null) DestinoDoQR.NoPatio else destinoDoQR(id)
        // The QR destination has already been resolved at this point. If the reader was closed
        // meanwhile, nothing is shown, and consultando is never set.
        if (atual.value.leitura == null) return
        // Closing the reader here keeps later frames from reaching qrLido, because it returns
        // early when leitura is null.
        atual.update { it.copy(consultando = true, leitura = null) }
        if (estadia != null) {
            mostrarEstadia(estadia)
            return
        }
        when (destino) {
            is DestinoDoQR.PelaValida ->
                mostrarEstadia(
                    estadia = busca.porId(destino.estadiaId),
                    aviso = destino.avisoNaConsulta,
                )

            is DestinoDoQR.Recusado ->
                atual.update {
                    it.copy(consultando = false, foraDoAparelho = foraDoAparelho(campos, destino.motivo))
                }

            else ->
                atual.update { it.copy(consultando = false, naoEncontrado = true) }
        }
    }

    /** A ficha do QR de fora: o que o payload ainda diz, sem placa. */
    private fun foraDoAparelho(
        campos: CamposQR,
        aviso: String,
    ): EntradaForaDoAparelho =
        EntradaForaDoAparelho(
            estadiaId = campos.estadiaId.toString(),
            entrada = horario.daEntrada(Timestamptz.escrever(Instant.fromEpochMilliseconds(campos.entradaEmMs))),
            aparelhoCodigo = campos.aparelhoCodigo,
            aviso = aviso,
        )

    private suspend fun consultarDe(pedido: EstadoDaConsulta) {
        val consultada =
            when (pedido.modo) {
                ModoDaConsulta.PLACA -> busca.porPlaca(pedido.teclado.digitado)
                ModoDaConsulta.TICKET -> busca.porTicket(pedido.ticket)
            }
        // The typed plate is passed along, so the visit history can still be shown when the lookup
        // finds no estadia.
        mostrarEstadia(consultada, placaDigitada = pedido.teclado.placa)
    }

    private suspend fun mostrarEstadia(
        estadia: EstadiaConsultada?,
        placaDigitada: String? = null,
        aviso: String? = null,
    ) {
        val placa = estadia?.placa ?: placaDigitada
        // "Not found" is shown only when there is neither an estadia nor a plate to show history
        // for.
        if (estadia == null && placa == null) {
            atual.update { it.copy(consultando = false, naoEncontrado = true) }
            return
        }
        // A found estadia fills exactly one of noPatio or encerrada. A missing one leaves both
        // null.
        val noPatio = estadia?.takeUnless { it.encerrada }?.veiculoNoPatio()
        val encerrada = estadia?.takeIf { it.encerrada }?.veiculoEncerrado()
        // Sem placa não há histórico a buscar.
        if (placa == null) {
            mostrar(
                ResultadoDaConsulta(
                    placa = null,
                    noPatio = noPatio,
                    historico = HistoricoNaTela.Indisponivel("Estadia sem placa: sem histórico de visitas."),
                    encerrada = encerrada,
                    aviso = aviso,
                ),
                buscando = false,
            )
            return
        }
        val resultado =
            ResultadoDaConsulta(
                placa = placa,
                noPatio = noPatio,
                historico = HistoricoNaTela.Carregando,
                encerrada = encerrada,
                aviso = aviso,
            )
        // Shown in two steps: first the result with history marked as loading, then with the
        // history filled in.
        mostrar(resultado, buscando = true)

        // O resultado aparece já, com o histórico ainda carregando.
        val historicoNaTela = historico(placa, estadia?.id)
        mostrar(resultado.copy(historico = historicoNaTela), buscando = false)
    }

    private fun mostrar(
        resultado: ResultadoDaConsulta,
        buscando: Boolean,
    ) = atual.update { it.copy(consultando = buscando, resultado = resultado) }

    private suspend fun EstadiaConsultada.veiculoNoPatio(): VeiculoNoPatio {
        val instante = agora()
        val entrada = Timestamptz.ler(entradaEm)
        val calculo = calcular(id, instante)
        // Impedimento gives no amount and shows its message as the warning. Calculado warns only
        // when tabelaPosterior is true.
        val (aCobrar, aviso) =
            when (calculo) {
                is CalculoDaSaida.Calculado ->
                    calculo.total to
                        calculo.tabelaPosterior
                            .takeIf { it }
                            ?.let { "Tabela publicada depois da entrada: valor pela primeira tabela posterior" }

                is CalculoDaSaida.Impedimento ->
                    null to calculo.mensagem
            }
        return VeiculoNoPatio(
            estadiaId = id,
            ticket = NumeroDoTicket.naTela(numeroTicket),
            entrada = horario.daEntrada(entradaEm),
            // Sem entrada legível, a permanência fica em travessão.
            permanencia = entrada?.let { Permanencia.texto(it, instante) } ?: "\u2014",
            valorParcial = aCobrar,
            avisoDoValor = aviso,
            vagaId = vagaId,
            vaga = vaga ?: "Sem vaga",
            veiculo = descricaoDoVeiculo(marca, modelo, cor),
            emiteRecibo = StatusDaEstadia.temBaixa(status) && !baixaNaEntrada,
            mensalista = mensalista,
        )
    }

    private fun EstadiaConsultada.veiculoEncerrado() =
        VeiculoEncerrado(
            estadiaId = id,
            ticket = NumeroDoTicket.naTela(numeroTicket),
            entrada = horario.daEntrada(entradaEm),
            saida = saidaEm?.let(horario::daEntrada),
            vaga = vaga ?: "Sem vaga",
            veiculo = descricaoDoVeiculo(marca, modelo, cor),
            mensalista = mensalista,
            emiteRecibo = !baixaNaEntrada,
        )

    /**
     * Qualquer mudança do pedido cancela a consulta em andamento e apaga o
     * resultado, o aviso de não encontrado e a ficha de fora do aparelho.
     */
    private fun editar(mudanca: (EstadoDaConsulta) -> EstadoDaConsulta) {
        // Cancelling first stops a running lookup from writing a result over the new request.
        consulta?.cancel()
        atual.update {
            mudanca(it).copy(
                consultando = false,
                resultado = null,
                naoEncontrado = false,
                foraDoAparelho = null,
            )
        }
    }

    /**
     * This does nothing while no reader is open, so a late permission or check result cannot
     * reopen it.
     */
    private fun editarLeitura(mudanca: (LeituraDoQR) -> LeituraDoQR) =
        atual.update { estado -> estado.copy(leitura = estado.leitura?.let(mudanca)) }

    /**
     * Filtra a lista do pátio pelo que foi digitado: pelo começo da placa
     * ou pelo começo do número do ticket.
     */
    private fun noPatio(
        busca: EstadoDaConsulta,
        lista: List<EstadiaNoPatio>,
    ): List<ItemDoPatio> =
        when (busca.modo) {
            ModoDaConsulta.PLACA -> comPlacaComecandoPor(lista, busca.teclado.digitado, horario)
            ModoDaConsulta.TICKET ->
                lista
                    .filter { it.numeroTicket?.startsWith(busca.ticket) == true }
                    .map { it.item(horario) }
        }
}
