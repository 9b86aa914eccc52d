/*
 * Decides which status changes (cancel, reopen or mark evasion) a stay accepts right now, and
 * records the one the operator picks. Five input flows are merged into one cached snapshot: the
 * stay, its payments and three permission flows. That snapshot is then combined with the local
 * editing state to form the single screen state. Each command checks the snapshot, the allowed
 * changes and the trimmed reason again before it launches the write on the recording scope. The
 * write's outcome replaces the editing state, and once a change has completed, further commands
 * are ignored.
 */
package com.normetra.operador.estadia

import com.normetra.dados.StatusDaEstadia
import com.normetra.operador.estorno.PagamentoEstornavel
import com.normetra.operador.patio.HorarioDaUnidade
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
 * A camada de decisão da troca de status de uma estadia: cancelar, reabrir
 * ou marcar evasão.
 *
 * Entrega à tela quais dessas mudanças a estadia aceita agora, vistos o
 * status, as permissões e a rede; o que seria devolvido dos pagamentos; e
 * grava a mudança escolhida, sempre com motivo.
 */
class MudancaDaEstadiaViewModel(
    private val escopo: CoroutineScope,
    private val escopoDaGravacao: CoroutineScope,
    estadia: Flow<EstadiaParaMudar?>,
    pagamentos: Flow<List<PagamentoEstornavel>>,
    private val permissoes: PermissoesDaMudanca,
    private val mudancas: MudancasDaEstadia,
    private val horario: HorarioDaUnidade,
    private val agora: () -> Instant,
    motivoInicial: String = "",
) {
    /**
     * Holds only what belongs to the screen session: the typed reason, the saving flag, the last
     * error and the completion text. The database side lives in doBanco.
     */
    private val edicao = MutableStateFlow(EdicaoDaMudanca(motivo = motivoInicial))

    /**
     * combine emits nothing until each of the five flows has emitted once, so this stays null
     * until then. Eagerly starts collecting at construction, so commands can read the current
     * value without waiting.
     */
    private val doBanco: StateFlow<DoBancoDaMudanca?> =
        combine(
            estadia, pagamentos, permissoes.cancelar, permissoes.reabrir, permissoes.marcarEvasao,
        ) { armaEstadia, recebidos, cancelar, reabrir, evasao ->
            DoBancoDaMudanca(armaEstadia, recebidos, cancelar, reabrir, evasao)
        }.stateIn(escopo, SharingStarted.Eagerly, null)

    /** Tudo o que a tela desenha. */
    val estado: StateFlow<EstadoDaMudanca> = combine(doBanco, edicao) { banco, editado ->
        when {
            // Before the first snapshot, the screen gets only the typed reason; everything else
            // keeps the defaults of EstadoDaMudanca.
            banco == null -> EstadoDaMudanca(motivo = editado.motivo)
            else -> montar(banco, editado)
        }
    }.stateIn(
        escopo,
        SharingStarted.Eagerly,
        EstadoDaMudanca(motivo = motivoInicial),
    )

    /** O que o operador digita no motivo. Reescrever limpa o erro velho. */
    fun escreverMotivo(texto: String) {
        // Typing is ignored while saving, so the reason being written cannot drift from what the
        // screen shows.
        if (edicao.value.gravando) return
        edicao.update { it.copy(motivo = texto, erro = null) }
    }

    /** Cancelar a estadia. */
    fun cancelar() = mudar(MudancaPossivel.CANCELAR)

    /** Reabrir a estadia. */
    fun reabrir() = mudar(MudancaPossivel.REABRIR)

    /** Marcar a estadia como evadida. */
    fun marcarEvasao() = mudar(MudancaPossivel.MARCAR_EVASAO)

    private fun mudar(mudanca: MudancaPossivel) {
        val atual = edicao.value
        // A second tap during a write, or any tap after a completed change, does nothing.
        if (atual.gravando || atual.concluida != null) return
        // With no snapshot yet, the command is dropped silently rather than shown as an error.
        val banco = doBanco.value ?: return
        val estadia = banco.estadia ?: run {
            mostrarErro("Esta estadia não está mais no aparelho.")
            return
        }
        // The allowed changes are computed again at tap time from the current snapshot, so a
        // button drawn from an older state cannot push a change the stay no longer accepts.
        val (possiveis, aviso) = possiveis(banco, estadia)
        if (mudanca !in possiveis) {
            mostrarErro(aviso)
            return
        }
        // Only the trimmed text is sent to the write; a reason of just spaces, such as "   ",
        // becomes empty and is refused.
        val motivo = atual.motivo.trim()
        if (motivo.isEmpty()) {
            mostrarErro("Informe o motivo: cancelamento, reabertura e evasão sempre têm motivo.")
            return
        }
        // The saving flag goes up before the launch, which blocks repeated taps and typing until
        // the outcome arrives.
        edicao.value = atual.copy(gravando = true, erro = null)
        escopoDaGravacao.launch {
            // atual was read before the flag went up, so its gravando is false; assigning the
            // outcome therefore ends the saving state, with either erro or concluida telling what
            // happened.
            edicao.value = gravar(mudanca, estadia.id, motivo, atual.copy(erro = null))
        }
    }

    private suspend fun gravar(
        mudanca: MudancaPossivel,
        estadiaId: String,
        motivo: String,
        atual: EdicaoDaMudanca,
    ): EdicaoDaMudanca = try {
        // agora() is read at write time, not at tap time.
        val resultado = when (mudanca) {
            MudancaPossivel.CANCELAR -> mudancas.cancelar(estadiaId, motivo, agora())
            MudancaPossivel.REABRIR -> mudancas.reabrir(estadiaId, motivo, agora())
            MudancaPossivel.MARCAR_EVASAO -> mudancas.marcarEvasao(estadiaId, motivo, agora())
        }
        when (resultado) {
            ResultadoDaMudanca.FEITA ->
                atual.copy(concluida = CONCLUIDAS.getValue(mudanca))
            ResultadoDaMudanca.ESTADIA_DESCONHECIDA ->
                atual.copy(erro = "Esta estadia não está mais no aparelho.")
            ResultadoDaMudanca.TRANSICAO_INVALIDA ->
                atual.copy(erro = "A estadia mudou de status. Confira e tente de novo.")
            ResultadoDaMudanca.PLACA_NO_PATIO ->
                atual.copy(
                    erro = "Esta placa já está no pátio em outro registro. " +
                        "Não é possível reabrir esta estadia.",
                )
        }
    } catch (e: PowerSyncException) {
        // A storage failure keeps the typed reason and only sets the retry message, so the
        // operator can tap again.
        atual.copy(erro = "Não foi possível gravar no aparelho. Tente de novo.")
    }

    private fun montar(banco: DoBancoDaMudanca, editado: EdicaoDaMudanca): EstadoDaMudanca {
        // A stay that has vanished leaves no possible changes, but the reason, error and
        // completion text stay visible.
        val estadia = banco.estadia ?: return EstadoDaMudanca(
            carregando = false,
            aviso = "Esta estadia não está mais no aparelho.",
            motivo = editado.motivo,
            erro = editado.erro,
            concluida = editado.concluida,
        )
        val (possiveis, aviso) = possiveis(banco, estadia)
        return EstadoDaMudanca(
            carregando = false,
            estadia = estadia,
            entrada = horario.daEntrada(estadia.entradaEm),
            possiveis = possiveis,
            aviso = aviso,
            motivo = editado.motivo,
            // A devolução só é prevista quando alguma das mudanças possíveis
            // devolve pagamento e a estadia não é de treinamento.
            devolucoes = if (possiveis.any { it.devolvePagamento } && !estadia.treinamento) {
                // For example, payments with disponivel 30 and 0 yield a single refund of 30; the
                // zero one is dropped.
                devolucoes(banco.pagamentos)
            } else {
                emptyList()
            },
            gravando = editado.gravando,
            erro = editado.erro,
            concluida = editado.concluida,
        )
    }

    private fun devolucoes(pagamentos: List<PagamentoEstornavel>): List<DevolucaoPrevista> =
        pagamentos
            .filter { !it.daCobrancaCancelada && it.disponivel > 0 }
            .map { DevolucaoPrevista(meio = it.rotuloDoMeio, valor = it.disponivel) }

    /**
     * As mudanças que a estadia aceita agora, vistos o status, as permissões
     * e a rede. Quando nenhuma é aceita, vem junto o aviso do porquê.
     */
    private fun possiveis(
        banco: DoBancoDaMudanca,
        estadia: EstadiaParaMudar,
    ): Pair<List<MudancaPossivel>, String?> = when {
        // Read-only mode is checked first, so it overrides every status and permission.
        permissoes.somenteLeitura -> emptyList<MudancaPossivel>() to
            "Rede em modo somente leitura. A estadia não pode ser cancelada, reaberta nem marcada como evadida."
        estadia.status in PODE_CANCELAR -> {
            val laPode = buildList {
                if (banco.podeCancelar) add(MudancaPossivel.CANCELAR)
                // Evasion needs both the permission and a status that is also in PODE_EVADIR.
                // Cancelling needs only a status in PODE_CANCELAR.
                if (banco.podeMarcarEvasao &&
                    estadia.status in PODE_EVADIR
                ) {
                    add(MudancaPossivel.MARCAR_EVASAO)
                }
            }
            lista(laPode)
        }
        // A cancelled stay gets its own notice, and it is never passed to lista, so no role
        // message replaces it.
        estadia.status == StatusDaEstadia.CANCELADA.valor ->
            emptyList<MudancaPossivel>() to "Estadia cancelada não é reaberta."
        // Any status that is not in PODE_CANCELAR, not cancelled and not closed falls into this
        // branch and gets the evasion notice.
        estadia.status != StatusDaEstadia.ENCERRADA.valor ->
            emptyList<MudancaPossivel>() to "Estadia evadida não é cancelada nem reaberta."
        else -> lista(listOfNotNull(if (banco.podeReabrir) MudancaPossivel.REABRIR else null))
    }

    /** Sem nada a decidir, fica dito que o papel não permite. */
    private fun lista(permitidas: List<MudancaPossivel>): Pair<List<MudancaPossivel>, String?> =
        permitidas to if (permitidas.isEmpty()) {
            "Seu papel nesta unidade não permite cancelar, reabrir nem marcar evasão desta estadia."
        } else {
            // With at least one change allowed, there is no notice, and the screen shows the
            // choices on their own.
            null
        }

    private fun mostrarErro(erro: String?) {
        // Only the error changes; the typed reason, saving flag and completion text are kept.
        edicao.update { it.copy(erro = erro) }
    }
}

private const val TRANSICAO = "A estadia mudou de status. Confira e tente de novo."

private const val PLACA_NO_PATIO =
    "Esta placa já está no pátio em outro registro. Não é possível reabrir esta estadia."

/**
 * This text becomes the completion text of a cancellation through CONCLUIDAS.
 */
private const val CANCELADA = "Estadia cancelada."

/**
 * This text becomes the completion text of a reopening through CONCLUIDAS.
 */
private const val REABERTA = "Estadia reaberta: o carro volta ao pátio."

/**
 * This text becomes the completion text of an evasion through CONCLUIDAS.
 */
private const val EVADIDA_REGISTRADA =
    "Evasão registrada: o carro sai do pátio e o servidor abre a pendência da placa."

private const val ERRO_AO_GRAVAR = "Não foi possível gravar no aparelho. Tente de novo."

private const val INFORME_O_MOTIVO = "Informe o motivo: cancelamento, reabertura e evasão sempre têm motivo."

private const val FORA_DO_APARELHO = "Esta estadia não está mais no aparelho."

private const val SOMENTE_LEITURA =
    "Rede em modo somente leitura. A estadia não pode ser cancelada, reaberta nem marcada como evadida."

private const val SEM_PERMISSAO =
    "Seu papel nesta unidade não permite cancelar, reabrir nem marcar evasão desta estadia."

private const val JA_CANCELADA = "Estadia cancelada não é reaberta."

private const val EVADIDA = "Estadia evadida não é cancelada nem reaberta."

/** Conclusão de cada [MudancaPossivel] — o nome do efeito, não a ação do operador. */
private val CONCLUIDAS: Map<MudancaPossivel, String> =
    mapOf(
        MudancaPossivel.CANCELAR to CANCELADA,
        MudancaPossivel.REABRIR to REABERTA,
        MudancaPossivel.MARCAR_EVASAO to EVADIDA_REGISTRADA,
    )
