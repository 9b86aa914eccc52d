/*
 * Builds the cash-drawer screen state by combining database flows (this device's drawer, the
 * user's drawer on another device, permission, the drawer mode for the user) with local editing
 * state and operator names fetched from the network. Typing, opening, closing and operator swaps
 * only change `edicao` or start a write. Each write goes through `gravar` or
 * `abrirOCaixaDaUnidade`, which set `gravando`, run on `escopoDaGravacao`, then replace or
 * annotate `edicao`. `estado` is recomputed by `montar` whenever any source changes. For the unit
 * drawer, `abrindo` stays set until the opened drawer reaches the database.
 */
package com.normetra.operador.caixa

import com.normetra.operador.dinheiro.ValorDigitado
import com.normetra.operador.patio.HorarioDaUnidade
import com.normetra.operador.sincronizacao.AvisoDoUpload
import com.normetra.operador.sincronizacao.AvisosDoUpload
import com.powersync.PowerSyncException
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

private const val ERRO_AO_GRAVAR = "Não foi possível gravar o caixa no aparelho. Tente de novo."
private const val TABELA_DOS_CAIXAS = "caixas"
private const val FUNDO_DO_CAIXA_NOVO = "Informe o fundo de troco do seu caixa para abri-lo."
private const val UM_POR_OPERADOR = "Só pode haver um caixa aberto por operador: feche-o nesse aparelho para abrir um aqui."

/**
 * Opt-in is required because `aparelhoId` uses `kotlin.uuid.Uuid`.
 */
@OptIn(ExperimentalUuidApi::class)
class CaixaViewModel(
  private val escopo: CoroutineScope,
  private val escopoDaGravacao: CoroutineScope,
  caixas: CaixasDoOperador,
  permissao: Flow<Boolean>,
  private val somenteLeitura: Boolean,
  private val operacoes: OperacoesDoCaixa,
  private val avisosDoUpload: AvisosDoUpload,
  private val caixaDaUnidade: CaixaDaUnidadeOnline,
  private val unidadeId: String,
  private val aparelhoId: Uuid,
  private val usuarioId: String,
  private val horario: HorarioDaUnidade,
  private val offline: () -> Boolean,
  private val treinamento: () -> Boolean,
) {
  /**
   * Local state not yet in the database: typed value, saving flag, error, last registered count,
   * closed drawer id, pending operator swap and the unit-opening flag.
   */
  private val edicao = MutableStateFlow(Edicao())

  /** `null` enquanto o banco ainda não respondeu. */
  private val doBanco: StateFlow<DoBanco?> = combine(
    caixas.doAparelho,
    caixas.emOutroAparelho,
    permissao,
    caixas.operacao(usuarioId),
    ::DoBanco,
  ).stateIn(escopo, SharingStarted.Eagerly, null)

  /** Nomes de quem abriu o caixa da unidade, por id do caixa, vindos da rede. */
  private val nomes = MutableStateFlow(emptyMap<String, String>())

  /**
   * Until `doBanco` emits, `montar` receives `null` and `situacaoDo` yields VERIFICANDO.
   */
  val estado: StateFlow<EstadoDoCaixa> = combine(doBanco, edicao, nomes, ::montar)
    .stateIn(escopo, SharingStarted.Eagerly, EstadoDoCaixa())

  /**
   * Kotlin runs initializers in textual order, so this block must stay below `doBanco`; above it,
   * the launches would read an uninitialized field.
   */
  init {
    // Quando o caixa da unidade aparece no banco, a abertura em andamento terminou.
    escopo.launch {
      // Runs for the life of `escopo`; clearing `abrindo` again when it is already false changes
      // nothing.
      doBanco.filterNotNull().collect {
        if (it.operacao.caixa != null) {
          edicao.update { atual -> atual.copy(abrindo = false) }
        }
      }
    }
    // Caixa da unidade sem o nome de quem o abriu: pergunta à rede.
    escopo.launch {
      // `distinctUntilChanged` drops repeated emissions of the same nameless drawer, so the
      // network is asked once per appearance; a `null` in between, such as the name arriving,
      // allows a later re-ask.
      doBanco.filterNotNull()
        .map { it.operacao.caixa?.takeIf(::semNomeNoAparelho) }
        .distinctUntilChanged()
        .filterNotNull()
        .collect(::perguntarQuemAbriu)
    }
  }

  /**
   * Only upload notices for the drawers table reach this screen.
   */
  val avisos: StateFlow<List<AvisoDoUpload>> = avisosDoUpload.avisos
    .map { todos -> todos.filter { it.tabela == "caixas" } }
    .stateIn(escopo, SharingStarted.Eagerly, emptyList())

  fun dispensar(aviso: AvisoDoUpload) {
    avisosDoUpload.dispensar(aviso)
  }

  fun teclar(digito: Char) {
    editar { it.teclar(digito) }
  }

  fun apagar() {
    editar(ValorDigitado::apagar)
  }

  /**
   * The action depends on the displayed situation, and unlisted situations do nothing. In
   * DE_OUTRO_OPERADOR the first step goes through `fechar`, so this only acts once a swap is
   * pending. For FECHADO, typing 15000 cents opens a drawer with a 15000 float and records no
   * count.
   */
  fun abrir() {
    val atual = estado.value
    val troca = edicao.value.troca
    when {
      atual.situacao == SituacaoDoCaixa.CAIXA_DA_UNIDADE_FECHADO -> abrirOCaixaDaUnidade()
      // A drawer open elsewhere blocks opening here; the notice is shown as the error and nothing
      // is written.
      atual.situacao == SituacaoDoCaixa.ABERTO_EM_OUTRO_APARELHO -> edicao.update { it.copy(erro = atual.aviso) }
      atual.situacao == SituacaoDoCaixa.FECHADO -> gravar { operacoes.abrir(abertura(it)) }
      atual.situacao == SituacaoDoCaixa.DE_OUTRO_OPERADOR && troca != null -> trocarDeOperador(troca)
    }
  }

  /**
   * Needs the database loaded and a drawer on this device. For ABERTO, `{ it }` shows the typed
   * count as registered and `fechado` carries the closed drawer id.
   */
  fun fechar() {
    val banco = doBanco.value ?: return
    val caixa = banco.caixa ?: return
    when (estado.value.situacao) {
      SituacaoDoCaixa.ABERTO -> gravar({ it }, caixa.id) {
        operacoes.fechar(fechamento(caixa, it, MotivoDoFechamento.FIM_TURNO))
      }
      SituacaoDoCaixa.DE_OUTRO_OPERADOR -> fecharDeOutroOperador(caixa, banco.emOutroAparelho != null)
      else -> Unit
    }
  }

  /**
   * `atual` is captured before the launch, so the float sent is the value typed at tap time even
   * if edicao changes meanwhile.
   */
  private fun abrirOCaixaDaUnidade() {
    val atual = edicao.value
    if (atual.gravando) return
    if (offline()) {
      edicao.update { it.copy(erro = "Abrir o caixa da unidade precisa de internet.") }
      return
    }
    edicao.value = atual.copy(gravando = true, erro = null)
    escopoDaGravacao.launch {
      // On success the form resets with `abrindo` set, which shows ABRINDO_CAIXA_DA_UNIDADE until
      // the init collector sees the drawer. On refusal the current edicao is kept, with the reason
      // as the error.
      edicao.value = when (val abertura = caixaDaUnidade.abrir(atual.valor.centavos, treinamento())) {
        AberturaDoCaixaDaUnidade.Aberta -> Edicao(abrindo = true)
        is AberturaDoCaixaDaUnidade.Recusada -> edicao.value.copy(gravando = false, erro = abertura.motivo)
      }
    }
  }

  /**
   * Only the unit drawer lacking a locally known operator name triggers a network query.
   */
  private fun semNomeNoAparelho(caixa: CaixaAberto): Boolean = caixa.daUnidade && caixa.operadorNome == null

  /**
   * The answer is ignored when empty or when it names another drawer id, for example after the
   * drawer was replaced meanwhile.
   */
  private suspend fun perguntarQuemAbriu(caixa: CaixaAberto) {
    val quem = caixaDaUnidade.quemAbriu(caixa.treinamento) ?: return
    if (quem.caixaId == caixa.id) {
      nomes.update { it + (caixa.id to quem.nome) }
    }
  }

  /**
   * Ignored while saving; the reset discards the typed value and any pending swap, returning
   * DE_OUTRO_OPERADOR to the counting step.
   */
  fun voltarAContagem() {
    if (edicao.value.gravando) return
    edicao.value = Edicao()
  }

  /**
   * A second call during the float step is ignored because `troca` is set. If the current user
   * already has a drawer elsewhere, the other operator's drawer is only closed, since a new one
   * could not be opened here.
   */
  private fun fecharDeOutroOperador(caixa: CaixaDoAparelho, operadorTemCaixaEmOutroAparelho: Boolean) {
    val atual = edicao.value
    if (atual.gravando || atual.troca != null) return
    if (operadorTemCaixaEmOutroAparelho) {
      gravar({ it }, caixa.id) {
        operacoes.fechar(fechamento(caixa, it, MotivoDoFechamento.TROCA_OPERADOR))
      }
      return
    }
    // Guarda a contagem e passa a pedir o fundo de troco do novo caixa.
    edicao.value = Edicao(troca = TrocaPendente(caixa, atual.valor.centavos))
  }

  /**
   * Closes with the stored count and opens with the newly typed float in one operation. Counting
   * 8000, then typing 10000, closes at 8000, opens with 10000 and shows 8000 as registered.
   */
  private fun trocarDeOperador(troca: TrocaPendente) {
    gravar({ troca.contagem }, troca.caixa.id) { fundo ->
      operacoes.trocarDeOperador(
        fechamento(troca.caixa, troca.contagem, MotivoDoFechamento.TROCA_OPERADOR),
        abertura(fundo),
      )
    }
  }

  private fun abertura(fundoDeTroco: Long): AberturaDoCaixa =
    AberturaDoCaixa(unidadeId, aparelhoId, usuarioId, fundoDeTroco, treinamento())

  private fun fechamento(caixa: CaixaDoAparelho, contagem: Long, motivo: MotivoDoFechamento): FechamentoDoCaixa =
    FechamentoDoCaixa(caixa.id, contagem, motivo, offline())

  /**
   * `registrar` maps the typed cents to the count shown after success, defaulting to none.
   * `fechado` is the drawer id reported as closed.
   */
  private fun gravar(
    registrar: (Long) -> Long? = { null },
    fechado: String? = null,
    operacao: suspend (Long) -> Unit,
  ) {
    val atual = edicao.value
    if (atual.gravando) return
    // Clearing `contagem` hides the previous result while this write runs.
    edicao.value = atual.copy(gravando = true, erro = null, contagem = null)
    escopoDaGravacao.launch {
      // Success replaces the whole form, clearing the typed value. Only `PowerSyncException` is
      // caught, and it keeps the typed value with an error.
      edicao.value = try {
        operacao(atual.valor.centavos)
        Edicao(contagem = registrar(atual.valor.centavos), fechado = fechado)
      } catch (e: PowerSyncException) {
        edicao.value.copy(gravando = false, erro = "Não foi possível gravar o caixa no aparelho. Tente de novo.")
      }
    }
  }

  private fun editar(mudanca: (ValorDigitado) -> ValorDigitado) {
    if (edicao.value.gravando) return
    // Typing clears error, count and closed-drawer messages so stale results disappear.
    edicao.update { it.copy(valor = mudanca(it.valor), erro = null, contagem = null, fechado = null) }
  }

  private fun montar(banco: DoBanco?, edicao: Edicao, nomes: Map<String, String>): EstadoDoCaixa {
    // Non-operator modes use a separate path once loaded; `null` still goes through `situacaoDo`
    // to show VERIFICANDO.
    if (banco != null && banco.operacao.modo != ModoDoCaixa.OPERADOR) {
      return semCaixaDeOperador(banco, edicao, nomes)
    }
    val caixa = banco?.caixa
    val (situacao, aviso) = situacaoDo(banco)
    // Swap steps apply only to another operator's drawer: counting first, then the float once a
    // count is stored.
    val etapaDaTroca = when {
      situacao != SituacaoDoCaixa.DE_OUTRO_OPERADOR -> null
      edicao.troca == null -> EtapaDaTroca.CONTAGEM
      else -> EtapaDaTroca.FUNDO_DE_TROCO
    }
    return EstadoDoCaixa(
      situacao = situacao,
      aviso = if (etapaDaTroca == EtapaDaTroca.FUNDO_DE_TROCO) "Informe o fundo de troco do seu caixa para abri-lo." else aviso,
      abertoEm = caixa?.let { horario.daEntrada(it.abertoEm) },
      fundoDeTroco = caixa?.valorAbertura,
      valor = edicao.valor,
      gravando = edicao.gravando,
      erro = edicao.erro,
      contagemRegistrada = edicao.contagem,
      etapaDaTroca = etapaDaTroca,
      caixaFechado = edicao.fechado,
    )
  }

  private fun semCaixaDeOperador(banco: DoBanco, edicao: Edicao, nomes: Map<String, String>): EstadoDoCaixa {
    val caixa = banco.operacao.caixa
    // Order matters: an open unit drawer shows even when read-only or without permission, and
    // `abrindo` counts only while no drawer exists.
    val situacao = when {
      banco.operacao.modo == ModoDoCaixa.SEM_CAIXA -> SituacaoDoCaixa.SEM_CAIXA
      caixa != null -> SituacaoDoCaixa.CAIXA_DA_UNIDADE_ABERTO
      somenteLeitura -> SituacaoDoCaixa.SOMENTE_LEITURA
      !banco.permitido -> SituacaoDoCaixa.SEM_PERMISSAO
      edicao.abrindo -> SituacaoDoCaixa.ABRINDO_CAIXA_DA_UNIDADE
      else -> SituacaoDoCaixa.CAIXA_DA_UNIDADE_FECHADO
    }
    return EstadoDoCaixa(
      situacao = situacao,
      abertoEm = caixa?.let { horario.daEntrada(it.abertoEm) },
      fundoDeTroco = caixa?.valorAbertura,
      valor = edicao.valor,
      gravando = edicao.gravando,
      erro = edicao.erro,
      caixaDaUnidade = caixa?.let { descricaoDoCaixaDaUnidade(it, it.operadorNome ?: nomes[it.id]) },
    )
  }

  private fun descricaoDoCaixaDaUnidade(caixa: CaixaAberto, nome: String?): String {
    val desde = horario.daEntrada(caixa.abertoEm)
    return if (nome == null) {
      "Caixa da unidade aberto desde $desde"
    } else {
      "Caixa da unidade aberto por $nome desde $desde"
    }
  }

  /**
   * Precedence: loading, read-only, no permission, a drawer on this device (own or another
   * operator's), the user's drawer elsewhere, then closed.
   */
  private fun situacaoDo(banco: DoBanco?): Pair<SituacaoDoCaixa, String?> {
    val caixa = banco?.caixa
    val emOutroAparelho = banco?.emOutroAparelho
    val situacao = when {
      banco == null -> SituacaoDoCaixa.VERIFICANDO
      somenteLeitura -> SituacaoDoCaixa.SOMENTE_LEITURA
      !banco.permitido -> SituacaoDoCaixa.SEM_PERMISSAO
      caixa != null -> if (caixa.operadorId == usuarioId) SituacaoDoCaixa.ABERTO else SituacaoDoCaixa.DE_OUTRO_OPERADOR
      // Returns early because this case needs a notice built from the other device's data instead
      // of `situacao.aviso`.
      emOutroAparelho != null ->
        return SituacaoDoCaixa.ABERTO_EM_OUTRO_APARELHO to avisoDoOutroAparelho(emOutroAparelho)
      else -> SituacaoDoCaixa.FECHADO
    }
    return situacao to situacao.aviso
  }

  private fun avisoDoOutroAparelho(caixa: CaixaEmOutroAparelho): String {
    val codigo = caixa.codigoDoAparelho
    // Without a device code the text falls back to a generic "another device".
    val onde = if (codigo == null) "em outro aparelho" else "no aparelho $codigo"
    return "Você tem um caixa aberto $onde desde ${horario.daEntrada(caixa.abertoEm)}" +
      ". Só pode haver um caixa aberto por operador: feche-o nesse aparelho para abrir um aqui."
  }
}
