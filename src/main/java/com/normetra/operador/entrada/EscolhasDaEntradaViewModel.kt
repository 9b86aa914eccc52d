package com.normetra.operador.entrada

import com.normetra.dados.CadastroNoCatalogo
import com.normetra.dados.CategoriaDoCatalogo
import com.normetra.dados.MarcaDoCatalogo
import com.normetra.dados.ModeloDoCatalogo
import com.normetra.dados.ResultadoDoCadastro
import com.normetra.dados.map
import com.normetra.operador.mapa.VagaLivre
import com.powersync.PowerSyncException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

private val SEM_VAGA = "Sem vaga"

private val SEM_VEICULO = "Marca e modelo"

private val SEM_COR = "Cor"

private val SEM_CATEGORIA = "Categoria"

/**
 * Spot origin labels, apart from OrigemDaSugestao, which covers only history and camera.
 */
private val ORIGEM_RESERVADA = "reservada"
private val ORIGEM_CONTRATO = "fixa do contrato"
private val ORIGEM_SUGERIDA = "sugerida"

private val ESCOLHA_A_CATEGORIA = "Escolha a categoria do veículo para cadastrar o modelo."

private val ERRO_AO_CADASTRAR = "Não foi possível cadastrar no aparelho. Tente de novo."

// As escolhas da entrada: a vaga (das livres, pelo código) e o veículo (no catálogo,
// marca antes de modelo), com a cor, a categoria e o cadastro do que a busca não achou.
// O estado pronto para a tela sai de [estado].
class EscolhasDaEntradaViewModel(
  private val escopo: CoroutineScope,
  /** Onde roda a gravação do cadastro, separado do [escopo]. */
  private val escopoDaGravacao: CoroutineScope,
  vagasLivres: Flow<List<VagaLivre>>,
  marcas: Flow<List<MarcaDoCatalogo>>,
  categorias: Flow<List<CategoriaDoCatalogo>>,
  modelos: Flow<List<ModeloDoCatalogo>>,
  /** Os usos por modelo, que ordenam a busca e dão os mais usados. Vazio por padrão. */
  uso: Flow<Map<String, UsoDoModelo>> = flowOf(emptyMap()),
  /** O veículo conhecido pela placa. Padrão: ninguém é reconhecido. */
  private val reconhecerVeiculo: (String) -> Flow<VeiculoConhecido?> = { emptyFlow() },
  /** O cadastro no catálogo; sem ele a busca não oferece cadastrar. */
  private val cadastro: CadastroNoCatalogo? = null,
) {
  internal val escolhas = MutableStateFlow(Escolhas())

  // Counts the entries; a write started in an earlier entry does not apply its result.
  private val entrada = MutableStateFlow(0)

  fun abrir(painel: PainelDaEntrada) {
    // Opening the panel that is already open closes it.
    escolhas.update { it.copy(painel = if (it.painel == painel) null else painel) }
  }
  fun fecharPainel() = escolhas.update { it.copy(painel = null) }

  fun buscarVaga(texto: String) = escolhas.update { it.copy(buscaDaVaga = texto) }
  fun escolherVaga(id: String) = escolhas.update { it.copy(vaga = EscolhaDaVaga.Escolhida(id), painel = null) }
  fun semVaga() = escolhas.update { it.copy(vaga = EscolhaDaVaga.Nenhuma, painel = null) }

  /** A vaga a preferir; daReserva diz se a preferência veio da reserva. */
  fun preferirVaga(id: String?, daReserva: Boolean = false) = escolhas.update {
    it.copy(vagaPreferida = id, preferidaDaReserva = daReserva)
  }

  fun buscarVeiculo(texto: String) = escolhas.update { it.copy(buscaDoVeiculo = texto, erroDoCadastro = null) }
  /** Escolher o modelo fecha o painel; escolher só a marca o deixa aberto. */
  fun escolherVeiculo(veiculo: VeiculoDoCatalogo) = escolhas.update {
    // With only a brand chosen the panel stays open, so a model can still be picked.
    it.comVeiculo(veiculo).copy(painel = if (veiculo.soAMarca) it.painel else null)
  }
  /** O botão "todas as marcas": a lista sem a marca filtrada. */
  fun todasAsMarcas() = escolhas.update { it.comVeiculo(null) }
  fun semVeiculo() = escolhas.update { it.comVeiculo(null).copy(painel = null) }

  /** Cadastra o que a busca do veículo oferece, uma gravação por vez; o resultado volta
   *  para as escolhas. */
  fun cadastrarDaBusca() {
    val cadastro = this.cadastro ?: return
    val atual = estado.value
    val oferta = atual.cadastroOferecido ?: return
    // The offer is read from the derived state; the in-flight flag is read from escolhas.
    if (escolhas.value.cadastrando) return
    val pedido: suspend () -> ResultadoDoCadastro<VeiculoDoCatalogo> = when (oferta) {
      is CadastroOferecido.Marca -> ({
        cadastro.cadastrarMarca(oferta.nome).map { VeiculoDoCatalogo(it) }
      })
      is CadastroOferecido.Modelo -> {
        // Sem categoria escolhida não há onde cadastrar o modelo.
        val categoriaId = atual.categoriaDoCadastro?.id
        // Only the error is set here; nothing is launched and cadastrando stays false.
        if (categoriaId == null) {
          escolhas.update { it.copy(erroDoCadastro = ESCOLHA_A_CATEGORIA) }
          return
        }
        ({
          cadastro.cadastrarModelo(oferta.marca, categoriaId, oferta.nome).map { VeiculoDoCatalogo(oferta.marca, it) }
        })
      }
    }
    // Mark the write in flight before launching, so another call returns early while it runs.
    escolhas.update { it.copy(cadastrando = true, erroDoCadastro = null) }
    val daEntrada = entrada.value
    escopoDaGravacao.launch {
      // Uma falha do PowerSync vira o aviso de "não foi possível cadastrar".
      val resultado = try {
        pedido()
      } catch (_: PowerSyncException) {
        null
      }
      escolhas.update { if (entrada.value != daEntrada) it else it.cadastrado(resultado, oferta) }
    }
  }

  private fun Escolhas.cadastrado(
    resultado: ResultadoDoCadastro<VeiculoDoCatalogo>?,
    oferta: CadastroOferecido,
  ): Escolhas = when (resultado) {
    // Null means the write threw, and every branch clears cadastrando.
    null -> copy(cadastrando = false, erroDoCadastro = ERRO_AO_CADASTRAR)
    ResultadoDoCadastro.ForaDasEscolhas -> copy(cadastrando = false, erroDoCadastro = oferta.avisoForaDasEscolhas)
    is ResultadoDoCadastro.Cadastrado ->
      comVeiculo(resultado.item).copy(
        painel = if (resultado.item.soAMarca) painel else null,
        cadastrando = false,
      )
  }

  fun escolherCor(cor: CorDoVeiculo?) = escolhas.update { it.copy(corEscolhida = cor, corManual = true, painel = null) }
  fun sugerirCor(cor: CorDoVeiculo?) = escolhas.update { it.copy(corDaCamera = cor) }

  /** Reconhece o veículo pela placa; a mesma placa de novo não refaz o reconhecimento. */
  fun reconhecerPlaca(placa: String?) {
    // A null plate when none is stored also returns here, and so does a repeat of the stored
    // plate, which leaves its running collection in place.
    if (placa == escolhas.value.placa) return
    // Cancel the previous collection before storing the new plate, so a vehicle found for the old
    // plate cannot overwrite the new one.
    reconhecimento?.cancel()
    escolhas.update { it.copy(placa = placa, historico = null) }
    if (placa == null) return
    reconhecimento = escopo.launch {
      reconhecerVeiculo(placa).collect { conhecido ->
        escolhas.update { it.copy(historico = conhecido) }
      }
    }
  }

  /** A categoria à mão; fechar fecha o painel. */
  fun escolherCategoria(categoria: CategoriaDoCatalogo?, fechar: Boolean = true) {
    escolhas.update {
      // A new category clears the error asking for one.
      it.copy(categoria = categoria?.id, categoriaManual = true, painel = if (fechar) null else it.painel, erroDoCadastro = null)
    }
  }

  /** Limpa as escolhas e para o reconhecimento da placa. */
  fun reiniciar() {
    reconhecimento?.cancel()
    entrada.update { it + 1 }
    // This also clears the stored plate, so the same plate can be recognised again after a reset.
    escolhas.value = Escolhas()
  }

  // This sets the category without marking it manual.
  fun preencher(veiculo: VeiculoConhecido) =
    escolhas.update { it.copy(categoria = veiculo.categoriaVeiculoId, historico = veiculo) }

  // At most one recognition collection at a time; a new plate and reiniciar cancel it.
  private var reconhecimento: Job? = null

  // Starts eagerly with an empty catalogue, so estado has a value before marcas and modelos emit.
  private val catalogo = combine(marcas, modelos) { marcas, modelos -> CatalogoDeVeiculos(marcas, modelos) }
    .stateIn(escopo, SharingStarted.Eagerly, CatalogoDeVeiculos(emptyList(), emptyList()))

  /** O estado pronto para a tela. */
  val estado: StateFlow<EstadoDasEscolhas> = combine(vagasLivres, catalogo, uso, categorias, escolhas) { todasAsLivres, doCatalogo, usoDosModelos, todasAsCategorias, atual ->
    val veiculo = atual.veiculo(doCatalogo)
    val modelo = veiculo?.modelo
    val (cor, corSugerida) = atual.cor()
    // Com um modelo, a categoria é a dele; senão, a escolhida à mão.
    val categoriaId = if (modelo != null) modelo.categoriaVeiculoId else atual.categoria
    // The vaga is picked only among these, so a chosen vaga that no longer accepts the category
    // falls back to the preferred or the first.
    val livres = todasAsLivres.filter { it.aceita(categoriaId) && atual.liberada(it) }
    // A escolhida pelo operador, se ainda livre; senão a preferida; senão a primeira livre.
    val escolhida = (atual.vaga as? EscolhaDaVaga.Escolhida)?.let { escolha -> livres.firstOrNull { it.id == escolha.id } }
    val preferida = livres.firstOrNull { it.id == atual.vagaPreferida }
    // Nenhuma gives no vaga even when free ones exist.
    val vaga = if (atual.vaga == EscolhaDaVaga.Nenhuma) null else escolhida ?: preferida ?: livres.firstOrNull()
    // Nothing is offered without a cadastro; with only a brand chosen, the offer is limited to
    // that brand.
    val cadastroOferecido =
      if (cadastro == null) null
      else doCatalogo.cadastroPossivel(atual.buscaDoVeiculo, veiculo?.takeIf { it.soAMarca }?.marca)
    // The second value is true when the vaga was picked automatically, not chosen by the operator.
    EstadoDasEscolhas(
      vaga,
      vaga != null && escolhida == null,
      preferida != null && vaga == preferida,
      vaga != null && atual.daReserva(vaga.id),
      atual.painel,
      atual.buscaDaVaga,
      livres.encontrados(atual.buscaDaVaga, MAXIMO_NA_LISTA) { it.codigo },
      atual.buscaDoVeiculo,
      doCatalogo.buscar(atual.buscaDoVeiculo, usoDosModelos, veiculo?.takeIf { it.soAMarca }?.marca, MAXIMO_NA_LISTA),
      doCatalogo.maisUsados(usoDosModelos, MAIS_USADOS_NA_TELA),
      veiculo?.marca,
      modelo,
      veiculo != null && !atual.veiculoManual,
      cor,
      corSugerida,
      todasAsCategorias.firstOrNull { it.id == categoriaId },
      todasAsCategorias,
      modelo != null,
      cadastroOferecido,
      atual.cadastrando,
      atual.erroDoCadastro,
      atual.veiculoManual,
      atual.corManual,
      atual.categoriaManual,
    )
  }.stateIn(escopo, SharingStarted.Eagerly, EstadoDasEscolhas())

  companion object {
    /** O máximo de itens nas listas das buscas. */
    const val MAXIMO_NA_LISTA = 200

    /** Quantos modelos os mais usados mostram na tela da entrada. */
    const val MAIS_USADOS_NA_TELA = 6
  }
}
