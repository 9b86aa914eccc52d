package com.normetra.operador.impressao

import com.normetra.operador.impressao.redelocal.CodigoDoPareamento
import com.normetra.operador.impressao.redelocal.ConviteNoQr
import com.normetra.operador.impressao.redelocal.PareamentoGuardado
import com.normetra.operador.impressao.redelocal.ResultadoDoPareamento
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Pareia este celular com um Windows pelo endereço e pelo código que ele
// mostra, e guarda qual Windows da Unidade este aparelho escolheu.
class PareamentoComOWindowsViewModel(
  private val escopo: CoroutineScope,
  private val escopoDaGravacao: CoroutineScope,
  private val parear: suspend (endereco: String, porta: Int, codigo: String) -> ResultadoDoPareamento,
  private val guardado: PareamentoGuardado,
  padraoDaUnidade: Flow<String?>,
  computadores: Flow<List<ComputadorComImpressora>>,
  private val escolhido: WindowsEscolhidoGuardado,
) {
  private val edicao = MutableStateFlow(
      EdicaoDoPareamento(pareado = guardado.ler()?.let { WindowsNaTela(it.nome, it.endereco) }),
  )

  // A escolha do Windows guardada no aparelho. Um StateFlow à parte da edição,
  // para que trocá-la atualize a tela no ato.
  private val guardadoAgora = MutableStateFlow<WindowsEscolhido?>(escolhido.ler())

  /**
   * Until all four flows have emitted, estado holds this initial value, which carries only the
   * pairing.
   */
  val estado: StateFlow<EstadoDoPareamento> =
      combine(edicao, padraoDaUnidade, computadores, guardadoAgora) { e, padrao, lista, g ->
        EstadoDoPareamento(
            e.pareado,
            e.endereco,
            e.codigo,
            e.pareando,
            e.erro,
            e.mensagem,
            padrao,
            lista,
            EscolhaDoWindows.de(lista, g),
        )
      }.stateIn(escopo, SharingStarted.Eagerly, EstadoDoPareamento(edicao.value.pareado))

  // Escolhe o Windows da lista pelo id. Grava no aparelho e espelha na tela na
  // hora; um id fora da lista não muda nada.
  fun escolher(computadorId: String) {
    // The id is looked up in the last list estado emitted, so an id that is not shown yet is
    // ignored.
    val impressora = estado.value.computadores.firstOrNull { it.id == computadorId } ?: return
    val novo = WindowsEscolhido(impressora.id, impressora.nome)
    escolhido.gravar(novo)
    guardadoAgora.value = novo
  }

  // Esquece a escolha gravada no aparelho e espelha na hora na tela.
  fun esquecerEscolha() {
    escolhido.esquecer()
    guardadoAgora.value = null
  }

  fun informarEndereco(texto: String) {
    edicao.update { it.copy(endereco = texto.trim(), erro = null) }
  }

  fun informarCodigo(texto: String) {
    edicao.update { it.copy(codigo = texto, erro = null) }
  }

  // Pareia com o que digitaram. O código é normalizado antes de seguir; sem
  // endereço ou com o código fora do formato, só mostra o erro.
  fun parear() {
    val atual = edicao.value
    if (atual.pareando) return

    val codigo = CodigoDoPareamento.normalizar(atual.codigo)
    when {
      atual.endereco.isBlank() ->
          edicao.update { it.copy(erro = SEM_ENDERECO) }
      codigo == null ->
          edicao.update { it.copy(erro = CODIGO_FORA_DO_FORMATO) }
      else ->
          pedir(atual.endereco, 47680, codigo)
    }
  }

  // Pareia lendo o QR do Windows: já traz endereço, porta e código, e
  // dispensa digitar nada.
  fun lerQr(texto: String) {
    if (edicao.value.pareando) return
    val convite = ConviteNoQr.ler(texto)
    if (convite == null) {
      edicao.update { it.copy(erro = QR_DE_OUTRA_COISA) }
      return
    }
    // The screen gets the code formatted for display, but the raw code from the QR is what gets
    // sent.
    edicao.update { it.copy(endereco = convite.endereco, codigo = CodigoDoPareamento.naTela(convite.codigo)) }
    pedir(convite.endereco, convite.porta, convite.codigo)
  }

  fun esquecer() {
    guardado.esquecer()
    // Keeps the typed address so it can be paired again without retyping it.
    edicao.update { EdicaoDoPareamento(pareado = null, endereco = it.endereco) }
  }

  private fun pedir(
    endereco: String,
    porta: Int,
    codigo: String,
  ) {
    // pareando is set before the launch, so a second tap that arrives before the reply hits the
    // early return in parear or lerQr.
    edicao.update { it.copy(pareando = true, erro = null, mensagem = null) }
    // Runs on the save scope rather than the screen's scope, so the request and the saving of its
    // result are tied to that scope's lifetime.
    escopoDaGravacao.launch {
      when (val resultado = parear(endereco, porta, codigo)) {
        is ResultadoDoPareamento.Pareado -> {
          guardado.gravar(resultado.windows)
          val feito = WindowsNaTela(resultado.windows.nome, resultado.windows.endereco)
          // Replaces the whole edit state and keeps only the address, so the typed code and any
          // error do not survive a successful pairing.
          edicao.value = EdicaoDoPareamento(pareado = feito, endereco = endereco,
              mensagem = "Pareado com o Windows ${feito.nome}.")
        }

        else ->
            edicao.update { it.copy(pareando = false, erro = ERROS.getValue(resultado)) }
      }
    }
  }
}

private const val ESCOLHIDO_PELA_PESSOA = "Escolhido por você."
private const val ESCOLHIDO_AUTOMATICAMENTE = "Escolhido automaticamente."
private const val SEM_ENDERECO =
    "Digite o endereço do Windows (o IP que aparece na tela de pareamento dele)."
private const val CODIGO_FORA_DO_FORMATO =
    "Digite o código de 10 letras e números que aparece no Windows."
private const val QR_DE_OUTRA_COISA = "Este QR não é o do pareamento do Windows."

private val ERROS: Map<ResultadoDoPareamento, String> = mapOf(
    ResultadoDoPareamento.CodigoErrado to
        "Código errado. Confira o código na tela do Windows.",
    ResultadoDoPareamento.SemCodigoAberto to
        "O Windows não está com o pareamento aberto. " +
            "Abra \"Parear celular\" no F9 do Windows e tente de novo.",
    ResultadoDoPareamento.SemResposta to
        "O Windows não respondeu nesse endereço. Confira se o celular está " +
            "na rede da unidade e o IP do Windows.",
)
