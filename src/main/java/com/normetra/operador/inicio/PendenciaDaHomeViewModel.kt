package com.normetra.operador.inicio

import com.normetra.operador.armazenamento.Preferencias
import com.normetra.operador.fila.AcoesDaFila
import com.normetra.operador.fila.MensagensDaFila
import com.normetra.operador.fila.PedidoDaFila
import com.normetra.operador.fila.ResumoDaFila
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
import com.normetra.dados.StatusDoPedido
import com.normetra.operador.fila.LIMITE_DE_ESPERA_PADRAO

/**
 * Mostra na Home o pedido solicitado mais antigo da fila que este aparelho
 * ainda não passou, e permite aceitá-lo ou deixá-lo para depois.
 */
class PendenciaDaHomeViewModel(
    private val escopo: CoroutineScope,
    private val escopoDaGravacao: CoroutineScope,
    pedidos: Flow<List<PedidoDaFila>>,
    relogio: Flow<Instant>,
    podeAceitar: Flow<Boolean>,
    /** Quando verdadeiro, a pendência nunca pode ser aceita. */
    private val somenteLeitura: Boolean,
    private val acoes: AcoesDaFila,
    private val usuarioId: String,
    private val preferencias: Preferencias,
    private val agora: () -> Instant,
) {

    /** Pedidos que este aparelho deixou para trás, lidos das preferências. */
    private val passados = MutableStateFlow(
        (preferencias.ler(CHAVE_DOS_PEDIDOS_PASSADOS) ?: "")
            .split(",")
            .filter { it.isNotEmpty() }
            .toSet()
    )
    private val andamento = MutableStateFlow(Andamento())

    /** A fila mais recente; começa VAZIA. */
    private val fila = combine(pedidos, relogio) { itens, agora ->
        ResumoDaFila.de(itens, agora)
    }.stateIn(escopo, SharingStarted.Eagerly, ResumoDaFila.VAZIA)

    val estado: StateFlow<EstadoDaPendencia> = combine(
        fila,
        passados,
        podeAceitar,
        andamento,
    ) { resumo, vistos, podeAgir, atual ->
        // O primeiro pedido solicitado da fila que não foi passado.
        val proximo = resumo.itens.firstOrNull {
            it.status == StatusDoPedido.SOLICITADO && it.pedidoId !in vistos
        }
        EstadoDaPendencia(
            pendencia = proximo?.let { item ->
                PendenciaDaFila(
                    item = item,
                    // Em modo somente leitura o pedido nunca pode ser aceito.
                    podeAceitar = podeAgir && !somenteLeitura,
                )
            },
            aceitando = atual.aceitando,
            mensagem = atual.mensagem,
        )
    }.stateIn(escopo, SharingStarted.Eagerly, EstadoDaPendencia())

    /**
     * Aceita o pedido pendente, se ele puder ser aceito e nenhum aceite
     * estiver em andamento.
     */
    fun aceitar() {
        val pendencia = estado.value.pendencia ?: return
        if (!pendencia.podeAceitar) return
        if (andamento.value.aceitando) return

        andamento.value = Andamento(aceitando = true)
        val alvo = pendencia.item
        escopoDaGravacao.launch {
            val mensagem = try {
                val mudanca = acoes.aceitar(alvo.pedidoId, alvo.versao, usuarioId, agora())
                // A mesma mensagem da Fila; sem ela, uma frase padrão.
                MensagensDaFila.da(mudanca)
                    ?: "Você aceitou o pedido de ${alvo.placa ?: "veículo sem placa"}."
            } catch (_: PowerSyncException) {
                // Falha ao gravar no armazenamento local.
                "Não foi possível gravar no aparelho. Tente de novo."
            }
            // Em qualquer caso o aceite termina e a mensagem fica visível.
            andamento.value = Andamento(mensagem = mensagem)
        }
    }

    /**
     * Deixa o pedido pendente para depois, só neste aparelho. A lista gravada
     * guarda apenas os pedidos que ainda estão na fila.
     */
    fun passar() {
        val pendencia = estado.value.pendencia ?: return
        val vistos = fila.value.itens.map { it.pedidoId }.toSet()
        val novos = passados.value.intersect(vistos) + pendencia.item.pedidoId
        passados.value = novos
        preferencias.gravar(CHAVE_DOS_PEDIDOS_PASSADOS, novos.joinToString(","))
    }

    /** Apaga a mensagem exibida. */
    fun dispensarMensagem() = andamento.update { it.copy(mensagem = null) }
}

/** Chave das preferências com os pedidos passados na Home. */
const val CHAVE_DOS_PEDIDOS_PASSADOS = "pedidos_passados_na_home"

/** Separa os códigos dos pedidos gravados. */
private const val SEPARADOR = ","

private const val AGUARDANDO_UM_MANOBRISTA = "Aguardando um manobrista."

internal val DENTRO_DO_LIMITE =
    "Aceitar agora mantém a fila dentro do limite de ${LIMITE_DE_ESPERA_PADRAO.inWholeMinutes} min."
