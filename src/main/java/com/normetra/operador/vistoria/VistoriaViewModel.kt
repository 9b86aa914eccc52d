/*
 * Keeps the editing state of a vehicle inspection for one stay: photos per position, damages and
 * form fields. It merges that state with the permission, connectivity, queue situation and route
 * flows into one eagerly shared state. Every user action updates a private MutableStateFlow. Photo
 * and field edits then write to the queue through editarEGravar, which ignores a closed edit. The
 * edit starts from any draft the queue holds for the stay's key, and saved records order photos
 * and damages by posicoesDaGrade.
 */
package com.normetra.operador.vistoria

import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class VistoriaViewModel(
    escopo: CoroutineScope,
    permissao: Flow<Boolean>,
    offline: Flow<Boolean>,
    private val fila: FilaDaVistoria,
    estadia: EstadiaDaVistoria,
    roteiro: Flow<RoteiroDaVistoria> = flowOf(RoteiroDaVistoria.PADRAO),
    ocorrencia: () -> String = { Uuid.generateV7().toString() },
    private val agora: () -> Instant,
) {
    // The stay is rebuilt with the occurrence generator first, since the queue key below and every
    // saved record read this rebuilt value.
    private val estadia = estadia.comOcorrencia(ocorrencia)
    // Starting from the queue's stored draft lets a reopened screen resume earlier photos, damages
    // and fields.
    private val edicao = MutableStateFlow(
        edicaoInicial(fila.rascunho(this.estadia.chave)),
    )
    // Eager sharing keeps roteiro.value readable synchronously in posicaoDa and ordemDa. It holds
    // the default route until the first emission.
    private val roteiro: StateFlow<RoteiroDaVistoria> = roteiro.stateIn(
        scope = escopo,
        started = SharingStarted.Eagerly,
        initialValue = RoteiroDaVistoria.PADRAO,
    )

    // With no chosen position the first route position is shown, so a route must have at least one
    // position. The closed flag combines the local guardada and completando flags with the queue
    // situation.
    val estado: StateFlow<EstadoDaVistoria> = combine(
        permissao,
        offline,
        edicao,
        fila.situacao(this.estadia.chave),
        this.roteiro,
    ) { permitida, semInternet, atual, situacao, doRoteiro ->
        EstadoDaVistoria(
            this.estadia.momento,
            permitida,
            semInternet,
            atual.posicao ?: doRoteiro.posicoes.first().posicao,
            atual.fotos,
            atual.avarias,
            atual.campos,
            atual.fechadaCom(situacao),
            situacao,
            atual.erroDaCamera,
            atual.completando,
            doRoteiro,
        )
    }.stateIn(
        scope = escopo,
        started = SharingStarted.Eagerly,
        initialValue = EstadoDaVistoria(this.estadia.momento),
    )

    fun escolher(posicao: PosicaoDaFoto) {
        edicao.update { it.copy(posicao = posicao) }
    }

    // The photo replaces any earlier one at the current position. The view then moves forward in
    // grid order, wrapping around, to the first position without a photo, and stays put if none is
    // left.
    fun fotografada(jpeg: ByteArray) {
        editarEGravar { atual ->
            val posicao = posicaoDa(atual)
            val fotos = atual.fotos + (
                posicao to FotoCapturada(
                    posicao = posicao,
                    jpeg = jpeg,
                    capturadaEm = agora(),
                )
            )
            // Example: order [A,B,C,D], capture at C, A and D unphotographed: drop(3)=[D] plus
            // take(2)=[A,B] gives D as the next position.
            val ordem = ordemDa(atual.copy(fotos = fotos))
            val indice = ordem.indexOf(posicao)
            val proxima = (ordem.drop(indice + 1) + ordem.take(indice))
                .firstOrNull { it !in fotos }
                ?: posicao
            val nova = atual.copy(posicao = proxima, fotos = fotos, erroDaCamera = null)
            // The write runs after the state is set and carries only this capture's position and
            // bytes.
            nova to { fila.guardarFoto(rascunho(nova), posicao, jpeg) }
        }
    }

    private fun posicaoDa(atual: Edicao): PosicaoDaFoto =
        atual.posicao ?: roteiro.value.posicoes.first().posicao

    // Missing positions come from the last emitted state, not from the edit being built.
    private fun ordemDa(atual: Edicao): List<PosicaoDaFoto> =
        posicoesDaGrade(
            roteiro.value,
            atual.fotos.keys,
            atual.avarias,
            estado.value.incompleta?.posicoes ?: emptyList(),
        )

    // The edit is updated directly, without editarEGravar, so the message appears even on a closed
    // edit.
    fun falhaNaCamera() {
        edicao.update {
            it.copy(erroDaCamera = "Não foi possível tirar a foto. Tente de novo.")
        }
    }

    fun alternarAvaria(tipo: TipoDeAvaria) {
        // The damage is tied to the displayed position, or to the first route position when none
        // was chosen.
        editarRascunho { atual ->
            val avaria = Avaria(area = posicaoDa(atual), tipo = tipo)
            // O mesmo toque adiciona e remove a avaria.
            atual.copy(
                avarias = if (avaria in atual.avarias) atual.avarias - avaria else atual.avarias + avaria,
            )
        }
    }

    fun informarQuilometragem(texto: String) {
        // The text is stored as typed; enviar refuses while erroDaQuilometragem is set.
        editarCampos { campos -> campos.copy(quilometragem = texto) }
    }

    fun alternarCombustivel(nivel: NivelDeCombustivel) {
        // Choosing the level already selected clears it to null.
        editarCampos { campos ->
            campos.copy(combustivel = if (campos.combustivel == nivel) null else nivel)
        }
    }

    fun informarObjetosDeclarados(texto: String) {
        editarCampos { campos ->
            campos.copy(objetosDeclarados = texto.take(LIMITE_DE_TEXTO))
        }
    }

    fun informarObservacao(texto: String) {
        editarCampos { campos ->
            campos.copy(observacao = texto.take(LIMITE_DE_TEXTO))
        }
    }

    // This replaces the whole edit, discarding local photos, damages and fields. The completando
    // flag keeps the edit open although the situation is Incompleta, and it makes editarRascunho
    // ignore field and damage changes.
    fun completar() {
        val estadoAtual = estado.value
        val faltam = estadoAtual.incompleta
        if (faltam != null && estadoAtual.podeCompletar) {
            // Vai para a primeira posição que falta.
            edicao.value = Edicao(
                posicao = faltam.posicoes.firstOrNull(),
                completando = true,
            )
        }
    }

    fun enviar() {
        // guardar also returns silently for a closed edit or one without photos.
        if (!estado.value.permitida || edicao.value.campos.erroDaQuilometragem != null) return
        guardar()
    }

    // Ao sair com fotos e sem envio em curso, a edição fica guardada como rascunho.
    fun sairDaTela() {
        val atual = edicao.value
        // Nothing is written for a closed edit, during completion or with no photos.
        if (fechada(atual) || atual.completando || atual.fotos.isEmpty()) return

        val guardada = rascunho(atual)
        val jpegs = atual.fotos.mapValues { (_, foto) -> foto.jpeg }
        fila.deixarComoRascunho(guardada, jpegs)
    }

    private fun edicaoInicial(guardado: RascunhoDaVistoria?): Edicao {
        if (guardado == null) return Edicao()

        val vistoria = guardado.vistoria
        val fotos = vistoria.fotos.associate { foto ->
            val jpeg = guardado.jpegs.getValue(foto.posicao)
            foto.posicao to FotoCapturada(foto.posicao, jpeg, foto.capturadaEm)
        }
        return Edicao(
            fotos = fotos,
            avarias = vistoria.avarias.toSet(),
            campos = CamposDaVistoria(vistoria.dados),
        )
    }

    private fun guardar() {
        val atual = edicao.value
        if (fechada(atual) || atual.fotos.isEmpty()) return

        // Setting guardada closes the edit, so later actions and sairDaTela do nothing; the record
        // is built from the edit before the flag.
        edicao.value = atual.copy(guardada = true)
        val guardada = rascunho(atual)
        val jpegs = atual.fotos.mapValues { (_, foto) -> foto.jpeg }
        fila.guardar(guardada, jpegs)
    }

    // Avarias e fotos seguem a ordem das posições na grade.
    private fun rascunho(atual: Edicao): VistoriaGuardada {
        // Damages sort by their area's index, then by type ordinal; a position missing from the
        // order gets index -1 and sorts first.
        val ordem = ordemDa(atual)
        return VistoriaGuardada(
            estadiaId = estadia.estadiaId,
            unidadeId = estadia.unidadeId,
            aparelhoId = estadia.aparelhoId,
            placa = estadia.placa,
            avarias = atual.avarias
                .sortedWith(compareBy({ ordem.indexOf(it.area) }, { it.tipo.ordinal })),
            fotos = atual.fotos.values
                .sortedBy { ordem.indexOf(it.posicao) }
                .map { foto -> FotoGuardada(foto.posicao, foto.capturadaEm) },
            dados = atual.campos.dados,
            momento = estadia.momento,
            ocorrencia = estadia.ocorrencia,
        )
    }

    private fun editarCampos(mudanca: (CamposDaVistoria) -> CamposDaVistoria) {
        editarRascunho { it.copy(campos = mudanca(it.campos)) }
    }

    // Grava o rascunho quando a edição muda e já há fotos.
    private fun editarRascunho(mudanca: (Edicao) -> Edicao) {
        editarEGravar { atual ->
            val nova = if (atual.completando) atual else mudanca(atual)
            nova to {
                // Comparing the records built before and after skips writes for changes that leave
                // the saved form unchanged. Edits without photos are never written.
                if (nova.fotos.isNotEmpty() && rascunho(nova) != rascunho(atual)) {
                    fila.guardarRascunho(rascunho(nova))
                }
            }
        }
    }

    private fun editarEGravar(mudanca: (Edicao) -> Pair<Edicao, () -> Unit>) {
        val atual = edicao.value
        // A closed edit stays untouched. Otherwise the state is set before the write callback
        // runs.
        if (fechada(atual)) return

        val (nova, gravar) = mudanca(atual)
        edicao.value = nova
        gravar()
    }

    private fun fechada(atual: Edicao): Boolean =
        atual.fechadaCom(estado.value.situacao)
}

/**
 * Maximum number of characters kept for the free-text fields.
 */
private const val LIMITE_DE_TEXTO = 2_000

// ─── Textos ───────────────────────────────────────────────────────────

private const val SEM_INTERNET =
    "Sem internet: ao enviar, a vistoria fica guardada no aparelho e sobe quando a conexão voltar."

private const val FALHA_NA_CAMERA = "Não foi possível tirar a foto. Tente de novo."

private const val QUILOMETRAGEM_INVALIDA = "Digite a quilometragem só com números, até 2.147.483.647."

// ─── Grade e edição ───────────────────────────────────────────────────

/**
 * As posições da grade de fotos: primeiro as do roteiro, depois as já
 * fotografadas e as das avarias em ordem de valor, por fim as que faltam —
 * cada posição uma vez só.
 */
internal fun posicoesDaGrade(
    roteiro: RoteiroDaVistoria,
    fotos: Collection<PosicaoDaFoto>,
    avarias: Collection<Avaria>,
    faltantes: List<PosicaoDaFoto>,
): List<PosicaoDaFoto> =
    (
        roteiro.posicoes.map { it.posicao } +
            (fotos + avarias.map { it.area }).sortedBy { it.valor } +
            faltantes
        ).distinct()

/**
 * A edição fica fechada quando já foi guardada, ou quando a vistoria está
 * incompleta e esta edição não a está completando.
 */
private fun Edicao.fechadaCom(situacao: SituacaoDaVistoria?): Boolean =
    guardada || (situacao is SituacaoDaVistoria.Incompleta && !completando)
