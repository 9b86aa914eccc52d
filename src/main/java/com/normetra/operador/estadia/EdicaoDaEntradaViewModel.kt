package com.normetra.operador.estadia

import com.normetra.dados.StatusDaEstadia
import com.normetra.operador.entrada.VeiculoConhecido
import com.powersync.PowerSyncException
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

private const val SOMENTE_LEITURA = "Rede em modo somente leitura. A entrada não pode ser editada."

private const val SEM_PERMISSAO = "Seu papel nesta unidade não permite editar a entrada."

private const val FORA_DO_PATIO =
    "Esta estadia já saiu do pátio: a entrada não pode mais ser editada."

private const val FORA_DO_APARELHO = "Esta estadia não está mais no aparelho."

private const val SEM_PLACA =
    "Esta estadia ainda não tem placa: o veículo não pode ser editado."

private const val SEM_EDICOES = "Esta entrada já foi editada 2 vezes."

private const val NADA_MUDOU =
    "Nada mudou: escolha outra marca, modelo, cor ou categoria."

private const val ERRO_AO_GRAVAR = "Não foi possível gravar no aparelho. Tente de novo."

private const val CONCLUIDA = "Entrada atualizada."


/**
 * Tela "Editar entrada": junta a estadia, a permissão e o estado só de tela
 * ([EdicaoNaTela]: gravando, erro, concluída) e grava a edição do veículo.
 */
class EdicaoDaEntradaViewModel(
    private val escopo: CoroutineScope,
    /** Escopo em que a gravação roda. */
    private val escopoDaGravacao: CoroutineScope,
    /** A estadia a editar; null quando não está mais no aparelho. */
    entrada: Flow<EntradaParaEditar?>,
    /** Se o papel da atendente permite editar a entrada. */
    permissao: Flow<Boolean>,
    /** true quando a rede está em modo somente leitura. */
    private val somenteLeitura: Boolean,
    private val edicoes: EdicoesDaEntrada,
    /** Relógio usado na gravação da edição. */
    private val agora: () -> Instant,
    /** Chamado uma vez, com o veículo da primeira entrada carregada. */
    aoCarregar: (VeiculoConhecido) -> Unit,
) {
    private val tela = MutableStateFlow(EdicaoNaTela())

    /**
     * The null start value means "nothing loaded yet" and differs from a loaded pair whose entry
     * is null, which means the stay left the device.
     */
    private val doBanco: StateFlow<Pair<EntradaParaEditar?, Boolean>?> =
        combine(entrada, permissao) { atual, permitida -> atual to permitida }
            .stateIn(escopo, SharingStarted.Eagerly, null)

    val estado: StateFlow<EstadoDaEdicaoDaEntrada> =
        combine(doBanco, tela) { banco, naTela ->
            if (banco == null) {
                // Until both sources emit, only the saving flag is shown; no warning or entry
                // appears yet.
                EstadoDaEdicaoDaEntrada(gravando = naTela.gravando)
            } else {
                val (atual, permitida) = banco
                val aviso = aviso(atual, permitida)
                EstadoDaEdicaoDaEntrada(
                    false,
                    entrada = atual,
                    podeEditar = aviso == null,
                    aviso = aviso,
                    gravando = naTela.gravando,
                    erro = naTela.erro,
                    concluida = naTela.concluida,
                )
            }
        }.stateIn(escopo, SharingStarted.Eagerly, EstadoDaEdicaoDaEntrada())

    init {
        // Waits for the first non-null entry, so aoCarregar runs at most once. It never runs if
        // the stay is missing from the start.
        escopo.launch { aoCarregar(entrada.filterNotNull().first().veiculo) }
    }

    /** Grava o veículo, se a entrada pode ser editada e nada está gravando nem concluído. */
    fun salvar(veiculo: VeiculoConhecido) {
        val atual = estado.value
        val estadia = atual.entrada ?: return
        val naTela = tela.value
        // A confirmed edit blocks any further save. After an error, erro is set and concluida is
        // null, so another save is allowed.
        if (!atual.podeEditar || naTela.gravando || naTela.concluida != null) return
        // Set before launching, so a second tap sees gravando and returns. This also clears any
        // earlier error.
        tela.value = EdicaoNaTela(gravando = true)
        escopoDaGravacao.launch {
            // Replaces the whole screen state, which turns gravando off whatever the result.
            tela.value = gravar(estadia.id, veiculo)
        }
    }

    private suspend fun gravar(estadiaId: String, veiculo: VeiculoConhecido): EdicaoNaTela {
        // Only PowerSyncException becomes a screen error. Any other exception escapes the launched
        // coroutine.
        val resultado = try {
            edicoes.editar(estadiaId, veiculo, agora())
        } catch (_: PowerSyncException) {
            // Falha ao escrever no banco local.
            return EdicaoNaTela(erro = ERRO_AO_GRAVAR)
        }
        // The when has no else, so adding a new result will not compile until it is mapped here.
        return when (resultado) {
            ResultadoDaEdicao.FEITA -> EdicaoNaTela(concluida = CONCLUIDA)
            ResultadoDaEdicao.FORA_DO_PATIO -> EdicaoNaTela(erro = FORA_DO_PATIO)
            ResultadoDaEdicao.ESTADIA_DESCONHECIDA -> EdicaoNaTela(erro = FORA_DO_APARELHO)
            ResultadoDaEdicao.SEM_PLACA -> EdicaoNaTela(erro = SEM_PLACA)
            ResultadoDaEdicao.LIMITE -> EdicaoNaTela(erro = SEM_EDICOES)
            ResultadoDaEdicao.NADA_MUDOU -> EdicaoNaTela(erro = NADA_MUDOU)
        }
    }

    /** Motivo pelo qual a entrada não pode ser editada, ou null se pode. */
    private fun aviso(entrada: EntradaParaEditar?, permitida: Boolean): String? = when {
        // The first matching rule wins. For example, with a read-only network and a stay already
        // out of the yard, SOMENTE_LEITURA is shown.
        entrada == null -> FORA_DO_APARELHO
        somenteLeitura -> SOMENTE_LEITURA
        entrada.status !in NO_PATIO -> FORA_DO_PATIO
        !permitida -> SEM_PERMISSAO
        entrada.placa == null -> SEM_PLACA
        entrada.restantes == 0 -> SEM_EDICOES
        else -> null
    }
}

