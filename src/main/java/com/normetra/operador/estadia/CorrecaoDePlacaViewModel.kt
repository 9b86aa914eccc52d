/*
 * Drives the plate-correction screen for one stay by joining database state (the stay and a
 * permission flag) with local edit state into a single screen state. Keystrokes and reason edits
 * change only the local edit state. revisar validates it and freezes a confirmation, and confirmar
 * writes that confirmation through CorrecoesDePlaca in a separate scope. Each write result, or a
 * PowerSync error, becomes a message. Calls must go revisar, then confirmar. Once a confirmation
 * or a completion exists, editing is ignored.
 */
package com.normetra.operador.estadia

import com.normetra.dados.StatusDaEstadia
import com.normetra.dominio.Veiculo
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
 * Corrige a placa de uma estadia ainda no pátio.
 *
 * Quem grava é o [CorrecoesDePlaca]; o aparelho só pré-valida. Um erro do PowerSync ao
 * gravar volta para a tela como mensagem.
 *
 * O motivo entra digitado e é obrigatório: sem ele a correção não chega à conferência.
 */
internal class CorrecaoDePlacaViewModel(
    private val escopo: CoroutineScope,
    private val escopoDaGravacao: CoroutineScope,
    estadia: Flow<EstadiaParaMudar?>,
    permissao: Flow<Boolean>,
    private val somenteLeitura: Boolean,
    private val correcoes: CorrecoesDePlaca,
    private val horario: HorarioDaUnidade,
    private val agora: () -> Instant,
) {
    /**
     * The only state this class changes: keyboard, reason, pending confirmation, write flag, error
     * and completion message.
     */
    private val edicao = MutableStateFlow(EdicaoDaCorrecao())
    /**
     * Stays null until both flows have emitted. Eagerly starts collecting at once, so revisar can
     * read .value synchronously.
     */
    private val doBanco = combine(estadia, permissao, ::DoBancoDaCorrecao)
        .stateIn(escopo, SharingStarted.Eagerly, null)

    /**
     * While nothing has loaded, the screen still shows the keyboard and the reason, with
     * EstadoDaCorrecao defaults for the rest.
     */
    val estado: StateFlow<EstadoDaCorrecao> = combine(doBanco, edicao) { banco, editado ->
        banco?.montar(editado) ?: EstadoDaCorrecao(
            teclado = editado.teclado,
            motivo = editado.motivo,
        )
    }.stateIn(escopo, SharingStarted.Eagerly, EstadoDaCorrecao())

    fun teclar(tecla: Char) { editar { copy(teclado = teclado.teclar(tecla)) } }

    fun apagar() { editar { copy(teclado = teclado.apagar()) } }

    fun irPara(indice: Int) { editar { copy(teclado = teclado.irPara(indice)) } }

    fun limpar() { editar { copy(teclado = teclado.limpar()) } }

    fun escreverMotivo(texto: String) { editar { copy(motivo = texto) } }

    /**
     * Pergunta o que vai ser corrigido e com que motivo. O que aparece aqui é o que entra:
     * confirmar depois grava esta mesma placa e este mesmo motivo, sem nova leitura da tela.
     */
    fun revisar() {
        val atual = edicao.value
        // No new review during a write or after the correction is done.
        if (atual.gravando || atual.concluida != null) return
        // Nothing loaded yet: the tap is ignored without a message.
        val estado = doBanco.value ?: return
        val estadia = estado.estadia
        if (estadia == null) return mostrarErro(FORA_DO_APARELHO)

        // The first blocking warning wins, in the order set by aviso.
        estado.aviso(estadia)?.let { return mostrarErro(it) }

        val placa = atual.teclado.placa
            ?: return mostrarErro(INFORME_A_PLACA)
        // Only the stored plate is passed through Veiculo.normalizarPlaca before the comparison. A
        // stay without a plate never matches.
        if (placa == estadia.placa?.let { Veiculo.normalizarPlaca(it) }) {
            return mostrarErro(MESMA_PLACA)
        }
        if (atual.motivo.isBlank()) return mostrarErro(INFORME_O_MOTIVO)

        val texto = "Corrigir a placa de ${estadia.placa ?: SEM_PLACA} para $placa?"
        // Freezes stay id, plate and trimmed reason. confirmar uses these, not whatever the edit
        // state holds later.
        edicao.value = atual.copy(
            confirmacao = CorrecaoConferida(estadia.id, placa, atual.motivo.trim(), texto),
            erro = null,
        )
    }

    /** Volta da conferência sem apagar nem a placa digitada nem o motivo escrito. */
    fun voltar() {
        // Ignored while writing, so the confirmation being written cannot be dismissed.
        if (edicao.value.gravando) return
        edicao.update { it.copy(confirmacao = null) }
    }

    /** Grava a correção conferida, rodando no escopo da gravação. */
    fun confirmar() {
        val atual = edicao.value
        val conferida = atual.confirmacao ?: return
        if (atual.gravando) return
        // gravando is set before launching, so a second tap returns at the check above.
        edicao.value = atual.copy(gravando = true, erro = null)

        escopoDaGravacao.launch {
            // Every branch starts from atual, captured before gravando was set, so the flag
            // returns to false. Every branch also clears the confirmation. Exceptions other than
            // PowerSyncException are not caught here.
            edicao.value = try {
                // The timestamp comes from agora() when the write runs, not when the review was
                // made.
                when (correcoes.corrigir(conferida.estadiaId, conferida.placa, conferida.motivo, agora())) {
                    ResultadoDaCorrecao.FEITA -> atual.copy(
                        confirmacao = null,
                        concluida = "Placa corrigida para ${conferida.placa}.",
                    )
                    ResultadoDaCorrecao.ESTADIA_DESCONHECIDA -> atual.copy(confirmacao = null, erro = FORA_DO_APARELHO)
                    ResultadoDaCorrecao.TRANSICAO_INVALIDA -> atual.copy(confirmacao = null, erro = MUDOU_DE_STATUS)
                    ResultadoDaCorrecao.MESMA_PLACA -> atual.copy(confirmacao = null, erro = MESMA_PLACA)
                    ResultadoDaCorrecao.PLACA_NO_PATIO -> atual.copy(confirmacao = null, erro = PLACA_NO_PATIO)
                }
            } catch (e: PowerSyncException) {
                atual.copy(confirmacao = null, erro = ERRO_AO_GRAVAR)
            }
        }
    }

    /**
     * Read-only mode is checked before status, and status before permission. For example, a
     * read-only device always shows SOMENTE_LEITURA, even for a stay that already left the yard.
     */
    private fun DoBancoDaCorrecao.aviso(estadia: EstadiaParaMudar): String? = when {
        somenteLeitura -> SOMENTE_LEITURA
        estadia.status !in NO_PATIO -> FORA_DO_PATIO
        !permitida -> SEM_PERMISSAO
        else -> null
    }

    private fun DoBancoDaCorrecao.montar(editado: EdicaoDaCorrecao): EstadoDaCorrecao {
        val estadia = this.estadia
        // A missing stay gets FORA_DO_APARELHO. Any warning sets podeCorrigir to false.
        val aviso = if (estadia == null) FORA_DO_APARELHO else aviso(estadia)
        return EstadoDaCorrecao(
            carregando = false,
            estadia = estadia,
            entrada = estadia?.let { horario.daEntrada(it.entradaEm) },
            podeCorrigir = aviso == null,
            aviso = aviso,
            teclado = editado.teclado,
            motivo = editado.motivo,
            confirmacao = editado.confirmacao?.texto,
            gravando = editado.gravando,
            erro = editado.erro,
            concluida = editado.concluida,
        )
    }

    private fun mostrarErro(erro: String) {
        // Changes only the error field, without the lock that editar applies.
        edicao.update { it.copy(erro = erro) }
    }

    private fun editar(mudanca: EdicaoDaCorrecao.() -> EdicaoDaCorrecao) {
        val atual = edicao.value
        // Edits are dropped while a confirmation is pending or after completion. Each accepted
        // edit clears the previous error.
        if (atual.confirmacao != null || atual.concluida != null) return
        edicao.value = atual.mudanca().copy(erro = null)
    }
}

private const val SOMENTE_LEITURA = "Rede em modo somente leitura. A placa não pode ser corrigida."

private const val SEM_PERMISSAO = "Seu papel nesta unidade não permite corrigir a placa."

private const val FORA_DO_PATIO = "Esta estadia já saiu do pátio: a placa não pode mais ser corrigida."

private const val FORA_DO_APARELHO = "Esta estadia não está mais no aparelho."

private const val INFORME_A_PLACA = "Digite a placa nova completa."

private const val MESMA_PLACA = "A placa nova é a mesma da estadia."

private const val INFORME_O_MOTIVO = "Informe o motivo: a correção de placa sempre tem motivo."

private const val ERRO_AO_GRAVAR = "Não foi possível gravar no aparelho. Tente de novo."

private const val MUDOU_DE_STATUS = "A estadia saiu do pátio. Confira e tente de novo."

private const val PLACA_NO_PATIO =
    "Esta placa já está no pátio em outro registro. Não é possível corrigir para ela."

/**
 * Shown in the confirmation question when the stay has no plate.
 */
private const val SEM_PLACA = "sem placa"

