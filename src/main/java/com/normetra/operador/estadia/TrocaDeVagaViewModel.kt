/*
 * Drives the screen that moves a parked vehicle to another free space. The stay, free spaces and
 * permission from the sync are merged into doBanco, and then combined with the local edit state
 * into estado, which the UI reads. The user searches and picks a space, and escolher builds a
 * confirmation question without writing anything. confirmar then saves through TrocasDeVaga on a
 * separate scope and turns the result into a message. While a question is pending or a move is
 * done, searches and new picks are ignored.
 */
package com.normetra.operador.estadia

import com.normetra.operador.entrada.encontrados
import com.normetra.operador.mapa.VagaLivre
import com.normetra.operador.patio.STATUS_NO_PATIO
import com.powersync.PowerSyncException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.time.Instant

/**
 * Lógica da troca de vaga.
 *
 * Não chama o banco. Lê de um [Flow] do sync e grava por
 * [TrocasDeVaga.trocar].
 */
class TrocaDeVagaViewModel(
    private val escopo: CoroutineScope,
    private val escopoDaGravacao: CoroutineScope,
    estadia: Flow<EstadiaParaTrocar?>,
    vagasLivres: Flow<List<VagaLivre>>,
    permissao: Flow<Boolean>,
    private val somenteLeitura: Boolean,
    private val trocas: TrocasDeVaga,
    private val agora: () -> Instant,
) {

    /**
     * Holds only what the user changed; every field taken from the database is recomputed in
     * montar on each emission.
     */
    private val edicao = MutableStateFlow(EdicaoDaTroca())

    /**
     * Stays null until all three sources have emitted once, since combine waits for each. Eagerly
     * starts collecting at once, so escolher can read the current value synchronously.
     */
    private val doBanco =
        combine(estadia, vagasLivres, permissao, ::DoBancoDaTroca)
            .stateIn(escopo, SharingStarted.Eagerly, null)

    /**
     * Before the first database snapshot only the search text is shown, so typing is not lost.
     */
    val estado: StateFlow<EstadoDaTroca> =
        combine(doBanco, edicao) { banco, editado ->
            if (banco == null) EstadoDaTroca(busca = editado.busca)
            else montar(banco, editado)
        }.stateIn(escopo, SharingStarted.Eagerly, EstadoDaTroca())

    fun buscar(texto: String) = editar { it.copy(busca = texto) }

    /** Escolheu uma vaga: confere, monta a pergunta, não grava ainda. */
    fun escolher(vagaId: String) {
        val atual = edicao.value
        // A pending question or a finished move blocks a second pick.
        if (atual.confirmacao != null || atual.concluida != null) return

        // Before the first snapshot a tap is ignored silently, while a missing stay shows an
        // error.
        val banco = doBanco.value ?: return
        val estadia = banco.estadia ?: return mostrarErro(FORA_DO_APARELHO)

        // Repeats the checks montar made, because the list the user tapped may be stale.
        val motivo = aviso(banco, estadia)
        if (motivo != null) return mostrarErro(motivo)

        // The space must still be in the filtered list. For example, if it was taken since the
        // list was drawn, the tap shows VAGA_INDISPONIVEL.
        val vaga = compativeis(banco, estadia)
            .firstOrNull { it.id == vagaId }
            ?: return mostrarErro(VAGA_INDISPONIVEL)

        val placa = estadia.placa ?: SEM_PLACA
        val deOrigem = estadia.vaga ?: SEM_VAGA
        edicao.value = atual.copy(
            confirmacao = TrocaConferida(
                estadiaId = estadia.id,
                vaga = vaga,
                texto = "Mover $placa da vaga $deOrigem para a ${vaga.codigo}?",
            ),
            erro = null,
        )
    }

    fun voltar() {
        // While saving, the question stays until gravar replaces the edit state.
        if (edicao.value.gravando) return
        edicao.update { it.copy(confirmacao = null) }
    }

    fun confirmar() {
        val atual = edicao.value
        val conferida = atual.confirmacao ?: return
        if (atual.gravando) return
        // The saving flag is set before launching, so a second tap returns at the check above.
        edicao.value = atual.copy(gravando = true, erro = null)
        escopoDaGravacao.launch {
            // gravar builds on atual, captured before gravando was set, so its result also clears
            // the saving flag.
            edicao.value = gravar(conferida, atual)
        }
    }

    private suspend fun gravar(conferida: TrocaConferida, atual: EdicaoDaTroca): EdicaoDaTroca = try {
        // Every outcome closes the question. Only FEITA sets concluida, which then blocks further
        // edits.
        when (trocas.trocar(conferida.estadiaId, conferida.vaga.id, agora())) {
            ResultadoDaTroca.FEITA ->
                atual.copy(confirmacao = null, concluida = "Carro na vaga ${conferida.vaga.codigo}.")
            ResultadoDaTroca.ESTADIA_DESCONHECIDA ->
                atual.copy(confirmacao = null, erro = FORA_DO_APARELHO)
            ResultadoDaTroca.TRANSICAO_INVALIDA ->
                atual.copy(confirmacao = null, erro = FORA_DO_PATIO)
            ResultadoDaTroca.MESMA_VAGA ->
                atual.copy(confirmacao = null, erro = MESMA_VAGA)
            ResultadoDaTroca.VAGA_INDISPONIVEL ->
                atual.copy(confirmacao = null, erro = VAGA_INDISPONIVEL)
        }
    } catch (_: PowerSyncException) {
        // A write failure closes the question and asks the user to try again.
        atual.copy(confirmacao = null, erro = ERRO_AO_GRAVAR)
    }

    private fun montar(banco: DoBancoDaTroca, editado: EdicaoDaTroca): EstadoDaTroca {
        val estadia = banco.estadia
        // Warnings take precedence in this order: missing stay, read-only, out of the yard, no
        // permission.
        val motivo = if (estadia == null) FORA_DO_APARELHO else aviso(banco, estadia)
        val compativeis =
            if (estadia == null || motivo != null) emptyList() else compativeis(banco, estadia)
        val vaga = estadia?.vaga ?: SEM_VAGA
        return EstadoDaTroca(
            false,
            estadia,
            vagaAtual = vaga,
            podeTrocar = motivo == null,
            aviso = motivo,
            busca = editado.busca,
            vagas = compativeis.encontrados(editado.busca, 200) { it.codigo },
            semVagaCompativel = motivo == null && compativeis.isEmpty(),
            confirmacao = editado.confirmacao?.texto,
            gravando = editado.gravando,
            erro = editado.erro,
            concluida = editado.concluida,
        )
    }

    private fun compativeis(banco: DoBancoDaTroca, estadia: EstadiaParaTrocar): List<VagaLivre> =
        banco.livres.filter { it.id != estadia.vagaId && it.aceita(estadia.categoriaVeiculoId) }

    private fun aviso(banco: DoBancoDaTroca, estadia: EstadiaParaTrocar): String? = when {
        somenteLeitura -> SOMENTE_LEITURA
        estadia.status !in STATUS_NO_PATIO -> FORA_DO_PATIO
        !banco.permitida -> SEM_PERMISSAO
        else -> null
    }

    /**
     * Unlike editar, this sets the error even while a question or a success is showing.
     */
    private fun mostrarErro(erro: String) = edicao.update { it.copy(erro = erro) }

    /**
     * Applies the change only when no question or success is shown, and each accepted change
     * clears the error.
     */
    private fun editar(mudanca: (EdicaoDaTroca) -> EdicaoDaTroca) {
        val atual = edicao.value
        if (atual.confirmacao == null && atual.concluida == null) {
            edicao.value = mudanca(atual).copy(erro = null)
        }
    }
}

/**
 * Used as the origin in the question when the stay has no space.
 */
private const val SEM_VAGA = "Sem vaga"

private const val SOMENTE_LEITURA =
    "Rede em modo somente leitura. O carro não pode mudar de vaga."
private const val SEM_PERMISSAO =
    "Seu papel nesta unidade não permite mudar o carro de vaga."
private const val FORA_DO_PATIO =
    "Esta estadia já saiu do pátio."
private const val FORA_DO_APARELHO =
    "Esta estadia não está mais no aparelho."
private const val VAGA_INDISPONIVEL =
    "A vaga escolhida não está mais livre para este veículo. Escolha outra."
private const val MESMA_VAGA =
    "O carro já está nesta vaga."
private const val ERRO_AO_GRAVAR =
    "Não foi possível gravar no aparelho. Tente de novo."

/**
 * Used in the question when the plate is null, e.g. "Mover o veículo da vaga ...".
 */
private const val SEM_PLACA = "o veículo"
