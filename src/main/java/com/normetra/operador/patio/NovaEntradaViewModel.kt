package com.normetra.operador.patio

import com.normetra.dados.AberturaDeEstadia
import com.normetra.dados.OrigemDaEntrada
import com.normetra.dominio.TecladoDePlaca
import com.normetra.operador.impressao.ResultadoDaImpressao
import com.normetra.operador.impressao.TicketDaEstadia
import com.normetra.operador.mensalista.EntradaDoMensalista
import com.normetra.operador.pendencia.PendenciaDaPlaca
import com.normetra.operador.reserva.ReservaNaEntrada
import com.normetra.ticket.TicketImpresso
import com.powersync.PowerSyncException
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update

private const val IMPRIMIR = "Imprimir ticket"
private const val IMPRIMIR_DE_NOVO = "Imprimir de novo"
/**
 * Ends with a space so the plate can follow directly.
 */
private const val PLACA_NO_PATIO = "Esta placa já está no pátio: "
private const val NAO_REGISTRA_DE_NOVO = "Não é possível registrar de novo."

const val ENTRADA_COM_BAIXA =
    "Mensalista: entrada registrada com baixa. Na saída, é só liberar."

/** Orquestra reconhecer → conferir no pátio → registrar → (opcional) imprimir. */
class NovaEntradaViewModel(
    private val escopo: CoroutineScope,
    private val registro: RegistroDeEntrada,
    private val unidadeId: String,
    private val aparelhoId: Uuid,
    private val reconhecer: suspend (placa: String) -> EntradaDoMensalista?,
    private val imprimir: suspend (AberturaDeEstadia) -> ResultadoDaImpressao,
    placaInicial: String? = null,
    private val reconhecerReserva: suspend (placa: String) -> ReservaNaEntrada? = { null },
    private val montarTicket: ((TicketDaEstadia) -> TicketImpresso)? = null,
    private val reconhecerPendencias: suspend (placa: String) -> List<PendenciaDaPlaca> = { _ -> emptyList() },
    private val placaNoPatio: PlacaNoPatio,
    private val acesso: AcessoDaEntrada,
    /**
     * Escopo da TELA, onde vivem as observações. Separar [escopo] dele deixa um registro em curso se
     * concluir mesmo depois do operador ter voltado.
     */
    private val escopoDaTela: CoroutineScope = escopo,
) {
    // The initial plate is typed key by key, so it goes through the same keyboard rules as manual
    // typing. For example, "ABC1D23" becomes seven key presses.
    private val atual = MutableStateFlow(EstadoDaNovaEntrada(tecladoCom(placaInicial ?: "")))
    val estado: StateFlow<EstadoDaNovaEntrada> = atual.asStateFlow()

    /** Vigia o que está NA PLACA. Trocar ou limpar a placa encerra quem olhava a anterior. */
    private var observacao: Job = Job()

    /**
     * Placa preenchida pela câmera, para marcar a origem da entrada como OCR — mas não
     * se o operador a corrigir à mão com outra placa.
     */
    private var placaDaCamera: String? = null

    init {
        // Runs the lookups right away when placaInicial is already complete.
        reconhecerPlaca()
        // Vigia o acesso; se a consulta falhar, a entrada fica sem permissão.
        escopoDaTela.launch {
            // catch only handles upstream failures and then ends the flow, so after an error the
            // access stays SEM_PERMISSAO until the view model is recreated.
            acesso.acompanhado
                .catch { emit(EntradaNoPatio.SEM_PERMISSAO) }
                .collect { novo -> atual.update { it.copy(acesso = novo) } }
        }
    }

    fun teclar(tecla: Char) = editar { it.teclar(tecla) }

    fun apagar() = editar { it.apagar() }

    fun limpar() = editar { it.limpar() }

    fun irPara(posicao: Int) = editar { it.irPara(posicao) }

    /** Substitui a placa inteira: o teclado recomeça do zero para a leitura nova não acumular sobre a anterior. */
    fun preencher(placa: String) = editar { tecladoCom(placa) }

    /**
     * Leitura que vem DA CÂMERA. Preenche como [preencher] e guarda a placa lida: se, no registro,
     * a placa ainda for a mesma, a entrada fica com origem OCR; se o operador a corrigiu, fica manual.
     * Ignorada enquanto registra ou depois de registrada.
     */
    fun preencherPelaCamera(placa: String) {
        val estado = atual.value
        // A reading that arrives while registering, or after registering, must not change the
        // plate that was registered.
        if (estado.registrando || estado.registrada != null) return
        preencher(placa)
        // Placa incompleta fica nula: não há entrada a qualificar.
        placaDaCamera = atual.value.teclado.placa
    }

    /**
     * Registra a entrada com [complemento] e, se a placa casar com um contrato de mensalista,
     * leva o contrato à estadia. Não imprime o ticket: imprimir é pedido explícito ([imprimirTicket]).
     */
    fun registrar(complemento: ComplementoDaEntrada) {
        val estado = atual.value
        if (estado.registrando || estado.registrada != null || estado.bloqueadaNoPatio) return
        // placa is null while the keyboard does not hold a complete plate.
        val placa = estado.teclado.placa ?: run {
            atual.update { it.copy(erro = "Digite os 7 caracteres da placa.") }
            return
        }

        // Set before launching so that a second tap is stopped by the registrando check above
        // while the first registration is still running.
        atual.value = estado.copy(registrando = true, erro = null)

        // Origem OCR só se a placa registrada é a que a câmera leu.
        val origem = if (placa == placaDaCamera) OrigemDaEntrada.OCR_CELULAR else OrigemDaEntrada.MANUAL

        escopo.launch {
            // Confere o acesso agora: o estado da tela pode ser anterior a uma mudança de acesso.
            val fotografado = acesso.agora()
            // The snapshot also replaces the access shown, so the screen explains why nothing was
            // registered.
            if (!fotografado.podeRegistrar) {
                atual.update { it.copy(registrando = false, acesso = fotografado) }
                return@launch
            }
            try {
                // Reconhece de novo na hora do registro, sem depender da consulta feita ao digitar.
                val mensalista = reconhecer(placa)
                // A reserva aparecida DEPOIS de um "não usar" não vale — a recusa é sobre o que a tela mostrou.
                val reserva = if (estado.reservaRecusada) estado.reserva else reconhecerReserva(placa)
                val completo = complemento.copy(
                    contrato = mensalista?.contrato,
                    // Recusada, a reserva não vai para a estadia.
                    reserva = if (estado.reservaRecusada) null else reserva,
                    origem = origem,
                )
                atual.value = atual.value.copy(
                    registrando = false,
                    registrada = registro.registrar(placa, unidadeId, aparelhoId, completo),
                    vagaRegistrada = complemento.vaga,
                    mensalista = mensalista,
                    reserva = reserva,
                )
            } catch (bloqueio: PlacaJaNoPatio) {
                // Chegou entre o reconhecer e o registrar — a janela que o aviso ao digitar não cobre.
                atual.value = atual.value.copy(
                    registrando = false,
                    noPatio = placaNoPatio.registros(bloqueio.noPatio),
                )
            } catch (e: PowerSyncException) {
                atual.value = atual.value.copy(registrando = false, erro = "Não foi possível gravar a entrada no aparelho. Tente de novo.")
            }
            // Registrada, a placa não muda mais (editar fica bloqueado), então a observação
            // não tem o que vigiar dali em diante.
            if (atual.value.registrada != null) observacao.cancel()
        }
    }

    /** A estadia entra sem a reserva reconhecida. */
    fun naoUsarReserva() = recusarReserva(true)

    fun usarReserva() = recusarReserva(false)

    /** A recusa só muda o estado da tela; dá para mudar de ideia até o registro. */
    private fun recusarReserva(recusada: Boolean) {
        val estado = atual.value
        // With no reserva shown there is nothing to refuse or accept.
        if (estado.registrando || estado.registrada != null || estado.reserva == null) return
        atual.value = estado.copy(reservaRecusada = recusada)
    }

    /** Tenta imprimir o registro desta entrada. O resultado vai para o estado da impressão. */
    fun imprimirTicket() {
        val estado = atual.value
        val abertura = estado.registrada ?: return
        if (estado.impressao.imprimindo) return // ignora duplo-clique
        // Clears the previous result so a stale outcome is not shown while the new attempt runs.
        atual.value = estado.copy(impressao = estado.impressao.copy(imprimindo = true, resultado = null))
        escopo.launch {
            val resultado = imprimir(abertura)
            // Applies the result only if the same entry is still shown; a print that finishes
            // after outraEntrada must not mark the next car's ticket as printed.
            atual.update { if (it.registrada == abertura) it.copy(impressao = it.impressao.depois(resultado)) else it }
        }
    }

    /** Monta o ticket da estadia registrada para mostrar na tela do aparelho. */
    fun mostrarTicket() {
        val estado = atual.value
        val abertura = estado.registrada ?: return
        // Without montarTicket this screen cannot show the ticket, so the call does nothing.
        val montar = montarTicket ?: return
        atual.value = estado.copy(ticketNaTela = montar(TicketDaEstadia.da(abertura)))
    }

    /** Fecha o ticket mostrado na tela. */
    fun fecharTicketNaTela() = atual.update { it.copy(ticketNaTela = null) }

    /**
     * Pede uma ação para uma estadia que está no pátio. Só registra o pedido; quem o executa é outra tela.
     */
    fun pedir(
        acao: AcaoNoRegistro,
        estadiaId: String,
    ) {
        // return@update keeps the state unchanged when the estadia is no longer listed or no
        // longer offers that action.
        atual.update { estado ->
            // Só pede o que a lista vigiada oferece para aquela estadia.
            val registro = estado.noPatio.firstOrNull { it.estadiaId == estadiaId && acao in it.acoes }
                ?: return@update estado
            estado.copy(acaoPedida = AcaoPedida(registro.estadiaId, acao))
        }
    }

    /** A tela de ação abriu: o pedido já foi atendido. */
    fun acaoAberta() = atual.update { it.copy(acaoPedida = null) }

    /** Volta para uma entrada vazia, para o próximo carro. */
    fun outraEntrada() {
        observacao.cancel()
        // Cleared so that typing the same plate by hand for the next car is not marked as OCR.
        placaDaCamera = null
        // Carries over the access, because this reset does not query it again.
        atual.value = EstadoDaNovaEntrada(acesso = atual.value.acesso)
    }

    private fun tecladoCom(placa: String): TecladoDePlaca =
        placa.fold(TecladoDePlaca()) { teclado, c -> teclado.teclar(c) }

    private fun editar(mudanca: (TecladoDePlaca) -> TecladoDePlaca) {
        val estado = atual.value
        // Once registering has started, the plate stays fixed; this keeps placa and the registered
        // entry consistent.
        if (estado.registrando || estado.registrada != null) return
        atual.value =
            estado.copy(
                teclado = mudanca(estado.teclado),
                erro = null, // placa mudou: o resultado anterior deixa de representá-la
                mensalista = null,
                reserva = null,
                reservaRecusada = false,
                // Da placa ANTERIOR: continuaria aparecendo para a placa nova.
                pendencias = emptyList(),
                // Da placa ANTERIOR: a estadia dela não é do carro que agora se digita, e um pedido
                // pendente apontaria para uma que o carro novo não tem.
                noPatio = emptyList(),
                acaoPedida = null,
            )
        reconhecerPlaca()
    }

    /**
     * Consulta mensalista, reserva e pendências da placa e observa os registros dela no pátio.
     * Cada resposta só vale se a placa na tela ainda for aquela.
     */
    private fun reconhecerPlaca() {
        // Encerra a observação da placa ANTERIOR antes da consulta da nova.
        observacao.cancel()
        // An incomplete plate returns here after the cancel, so no lookup or observation runs
        // until all characters are typed.
        val placa = atual.value.teclado.placa ?: return
        // The three lookups run independently; any one may answer first, and each one only fills
        // its own field.
        escopo.launch {
            val mensalista = reconhecer(placa)
            atual.update { if (it.teclado.placa == placa) it.copy(mensalista = mensalista) else it }
        }
        escopo.launch {
            val reserva = reconhecerReserva(placa)
            atual.update { if (it.teclado.placa == placa) it.copy(reserva = reserva) else it }
        }
        escopo.launch {
            val pendencias = reconhecerPendencias(placa)
            atual.update { if (it.teclado.placa == placa) it.copy(pendencias = pendencias) else it }
        }
        // Observação, não consulta: o pátio pode mudar enquanto a placa segue na tela.
        observacao =
            escopoDaTela.launch {
                // No plate check here, unlike the lookups; reconhecerPlaca cancels this job before
                // observing any other plate.
                placaNoPatio.registros(placa).collect { registros -> atual.update { it.copy(noPatio = registros) } }
            }
    }
}
