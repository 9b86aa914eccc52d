package com.normetra.operador.sincronizacao

import com.normetra.auth.ProximoPasso
import com.normetra.auth.ResultadoDoEu
import com.normetra.operador.patio.HorarioDaUnidade
import com.normetra.sync.SituacaoDoSync
import com.powersync.PowerSyncException
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

import com.powersync.PowerSyncDatabase
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.map

val LIMITE_DA_SINCRONIZACAO: Duration = 15.toDuration(DurationUnit.SECONDS)
val TEMPO_DO_AVISO_DE_ATUALIZADO: Duration = 4.toDuration(DurationUnit.SECONDS)
val TEMPO_DO_AVISO_DE_FALHA: Duration = 8.toDuration(DurationUnit.SECONDS)

/**
 * Every failure message tells the operator that local data stays usable.
 */
const val FALHA_SEM_CONEXAO = "Sem conexão. Os dados locais continuam disponíveis."
const val FALHA_NO_SERVIDOR = "O servidor não respondeu. Os dados locais continuam disponíveis."
const val FALHA_NA_SINCRONIZACAO = "A sincronização não terminou. Os dados locais continuam disponíveis."

/**
 * Códigos HTTP que indicam falta de acesso.
 */
internal val STATUS_SEM_ACESSO = setOf(401, 403)

/**
 * Emits one ProgressoDoSync for each currentStatus emission, keeping only the connection and
 * transfer flags and the last sync time.
 */
fun PowerSyncDatabase.progressoDoSync(): Flow<ProgressoDoSync> = currentStatus
    .asFlow()
    .map { status ->
        ProgressoDoSync(
            conectado = status.connected,
            conectando = status.connecting,
            baixando = status.downloading,
            enviando = status.uploading,
            sincronizadoEm = status.lastSyncedAt,
        )
    }

/**
 * Controla a atualização pedida à mão: reconecta ao servidor, confere se o usuário
 * ainda tem acesso e espera a **faixa de progresso** concluir depois do pedido.
 *
 * O instante de agora vem de fora ([agora]), assim como o fuso, que vem da [sessao].
 *
 * Ao terminar, guarda a hora do último pedido que deu certo, escrita no fuso da unidade.
 */
class Atualizacao(
    private val escopo: CoroutineScope,
    private val reconectar: suspend () -> Unit,
    private val consultarEu: suspend () -> ResultadoDoEu,
    private val sessao: SessaoDaAtualizacao,
    // Progresso da sincronização, vindo de fora. A atualização só o lê, para saber
    // quando o pedido concluiu.
    private val progresso: Flow<ProgressoDoSync>,
    private val agora: () -> Instant,
) {
    private val atual = MutableStateFlow<EstadoDaAtualizacao>(EstadoDaAtualizacao.Ociosa)
    val estado: StateFlow<EstadoDaAtualizacao> = atual.asStateFlow()

    /**
     * Verdadeiro só enquanto o pedido de [atualizar] tenta reconectar. Fica fora de
     * [atual] para que [situacaoExibida] mostre a reconexão em curso.
     */
    private val reconectando = MutableStateFlow(false)

    private var tarefa: Job? = null

    /**
     * Pede a atualização. Se já há uma em andamento, não começa outra.
     */
    fun atualizar() {
        if (atual.value == EstadoDaAtualizacao.Atualizando) return
        // This is reached only when idle or while a result notice is showing. Cancelling here
        // stops the pending notice delay, so it cannot reset the state to idle in the middle of
        // the new run.
        tarefa?.cancel()
        // Set before launching, so a second call made before the coroutine starts is already
        // ignored by the guard above.
        atual.value = EstadoDaAtualizacao.Atualizando
        tarefa = escopo.launch {
            val resultado = executar()
            atual.value = resultado
            avisarPor(resultado)
        }
    }

    /**
     * Interrompe a atualização no meio e volta ao estado ocioso. O próximo passo é um
     * pedido novo ([atualizar] de novo).
     */
    fun interromper() {
        tarefa?.cancel()
        // O cancelamento também zera isto, mas só quando a tarefa termina; aqui zera na hora.
        reconectando.value = false
        atual.value = EstadoDaAtualizacao.Ociosa
    }

    /**
     * A situação como a tela a mostra: a da faixa, mas, se a faixa está desconectada
     * enquanto a atualização reconecta, aparece como conectando.
     */
    fun situacaoExibida(): Flow<SituacaoDoSync> =
        combine(progresso, atual, reconectando) { progresso, estado, reconectando ->
            val reconexaoEmCurso = reconectando || (
                estado == EstadoDaAtualizacao.Atualizando && progresso.conectando
                )
            // Only a disconnected stream is rewritten. A connected one is shown as it is, even
            // during a reconnect.
            if (!progresso.conectado && reconexaoEmCurso) {
                progresso.situacao().copy(conectado = true)
            } else {
                progresso.situacao()
            }
        }

    private suspend fun executar(): EstadoDaAtualizacao {
        // Captured before reconnecting, so a sync that finishes during the reconnect or the user
        // check still counts. One that finished before the request does not.
        val inicio = agora()

        // 1. Pede a reconexão; se falhar, a atualização falha.
        if (!reconectou()) {
            return EstadoDaAtualizacao.Falhou("A sincronização não terminou. Os dados locais continuam disponíveis.")
        }

        // 2. Confere se ainda há acesso. Se a conferência decidir o resultado, termina aqui.
        conferirUsuario()?.let { return it }

        // 3. Espera, até o limite, a faixa concluir uma sincronização desde o início do pedido.
        // Estourou o prazo, conta como falha.
        val deuCerto = withTimeoutOrNull(
            LIMITE_DA_SINCRONIZACAO
        ) {
            // Suspends until a progress value reports completion at or after the start instant.
            progresso.first { agora -> agora.concluiuDesde(inicio) }
        } != null

        if (!deuCerto) {
            return EstadoDaAtualizacao.Falhou("A sincronização não terminou. Os dados locais continuam disponíveis.")
        }

        // Hora escrita no fuso da unidade; sem ele, no do aparelho.
        val fuso = sessao.fusoDaUnidade() ?: sessao.fusoDoAparelho
        return EstadoDaAtualizacao.Atualizada(
            HorarioDaUnidade(fuso, agora).hora(agora()),
        )
    }

    /**
     * Pede ao servidor que conecte de novo. Uma [PowerSyncException] conta como falha;
     * outros erros sobem. [reconectando] fica verdadeiro só durante o pedido.
     */
    private suspend fun reconectou(): Boolean {
        // The finally block clears this flag on success, on a PowerSyncException, on any other
        // error and on cancellation.
        reconectando.value = true
        return try {
            reconectar()
            true
        } catch (e: PowerSyncException) {
            false
        } finally {
            reconectando.value = false
        }
    }

    /**
     * Confere o usuário no servidor. Devolve null se ele ainda pode entrar; senão, o
     * estado com que a atualização termina.
     */
    private suspend fun conferirUsuario(): EstadoDaAtualizacao? = when (val r = consultarEu()) {
        is ResultadoDoEu.Ok -> if (r.eu.proximoPasso == ProximoPasso.ENTRAR) {
            // The session is told about the user only when the next step is ENTRAR. Every other
            // step ends as lost access.
            sessao.aoMudarUsuario(r.eu)
            null
        } else {
            semAcesso()
        }
        ResultadoDoEu.SemUsuario -> semAcesso()
        ResultadoDoEu.SemConexao -> EstadoDaAtualizacao.Falhou("Sem conexão. Os dados locais continuam disponíveis.")
        is ResultadoDoEu.Recusado -> if (r.status in STATUS_SEM_ACESSO) {
            semAcesso()
        } else {
            EstadoDaAtualizacao.Falhou("O servidor não respondeu. Os dados locais continuam disponíveis.")
        }
    }

    /** Avisa a sessão da perda de acesso e volta ao estado ocioso. */
    private fun semAcesso(): EstadoDaAtualizacao {
        sessao.aoPerderAcesso()
        // Returning idle means avisarPor shows no notice for this outcome.
        return EstadoDaAtualizacao.Ociosa
    }

    /**
     * Mantém o aviso de atualizada ou de falha por um tempo e depois volta ao estado
     * ocioso. Outros estados não têm aviso.
     */
    private suspend fun avisarPor(resultado: EstadoDaAtualizacao) {
        val avisar = when (resultado) {
            is EstadoDaAtualizacao.Atualizada -> TEMPO_DO_AVISO_DE_ATUALIZADO
            is EstadoDaAtualizacao.Falhou -> TEMPO_DO_AVISO_DE_FALHA
            else -> return
        }
        // If the job is cancelled during this delay, the reset below is skipped. The state is then
        // left to whoever cancelled.
        delay(avisar)

        atual.value = EstadoDaAtualizacao.Ociosa
    }
}
