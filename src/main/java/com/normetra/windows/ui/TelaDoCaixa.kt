/*
 * Renders the cash register screen and routes keyboard input to the right amount. TelaDoCaixa
 * collects the register, movement and warning flows from the view models and decides whether value
 * keys go to the movement form or to the register's own amount. It then hands those state holders
 * to ConteudoDoCaixa inside TelaDaUnidade. ConteudoDoCaixa lays out notices and two columns: the
 * register section chosen by SituacaoDoCaixaNaTela, and the sangria and suprimento movements with
 * their list. One remembered flag is created in TelaDoCaixa and flipped in ConteudoDoCaixa, so
 * opening the movement form also moves the digit and Enter keys to it.
 */
package com.normetra.windows.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.utf16CodePoint
import com.normetra.operador.caixa.CaixaViewModel
import com.normetra.operador.caixa.MovimentoDoCaixaViewModel
import com.normetra.operador.documento.ImpressaoDoServidorViewModel
import com.normetra.operador.navegacao.Tela
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.operador.caixa.EstadoDoCaixa
import com.normetra.operador.caixa.SituacaoDoCaixa
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType
import com.normetra.tema.LocalPmStatus
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.normetra.operador.caixa.EtapaDaTroca
import com.normetra.operador.caixa.LinhaDoMovimento
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.normetra.operador.sincronizacao.AvisoDoUpload
import com.normetra.operador.caixa.EstadoDoMovimento
import com.normetra.operador.caixa.SituacaoDoMovimento
import com.normetra.operador.caixa.TipoDeMovimento
import com.normetra.operador.documento.EstadoDaImpressaoDoServidor

/**
 * Entry composable for the cash screen: it wires the key handler to whichever amount is being
 * typed and passes State holders, not values, down to ConteudoDoCaixa so reads happen where they
 * are displayed.
 */
@ComposicaoForaDaCobertura
@Composable
fun TelaDoCaixa(
  moldura: MolduraDaUnidade,
  tela: Tela.Caixa,
  caixa: CaixaViewModel,
  movimento: MovimentoDoCaixaViewModel,
  comprovanteDoFechamento: ImpressaoDoServidorViewModel<String>,
  comprovanteDoMovimento: ImpressaoDoServidorViewModel<String>,
  extras: @Composable ColumnScope.() -> Unit = {},
) {
  val estadoDoCaixa = caixa.estado.collectAsState()
  // Reading through the delegate here makes TelaDoCaixa recompose on every register change, which
  // rebuilds the key target below and the permiteAtualizar flag passed to TelaDaUnidade.
  val estado by estadoDoCaixa
  val recusas = caixa.avisos.collectAsState()
  val estadoDoMovimento = movimento.estado.collectAsState()
  // Local UI flag for the open movement form; it is not kept in either view model, so it is lost
  // if TelaDoCaixa leaves composition.
  val movimentoAberto = remember { mutableStateOf(false) }
  val movimentando by movimentoAberto
  // Destino das teclas de valor: o movimento em curso ou o valor do próprio caixa.
  val valor =
    when {
      // The open form takes precedence: while it is shown, digits, backspace and Enter go to the
      // movement, even if the register itself is also waiting for an amount.
      movimentando -> AlvoDoValor(movimento::teclar, movimento::apagar, movimento::registrar)
      // Enter on the register's own amount is resolved by TeclasDoCaixa.enter with the estado
      // captured in this composition, choosing between caixa::abrir and caixa::fechar.
      TeclasDoCaixa.digitaOValor(estado) ->
        AlvoDoValor(caixa::teclar, caixa::apagar, { TeclasDoCaixa.enter(estado, caixa::abrir, caixa::fechar) })
      else -> null
    }
  // The handler is rebuilt only when valor compares unequal to the previous target, so it always
  // calls the current target's functions.
  val aoTeclar: (KeyEvent) -> Boolean = remember(valor) {
    { evento ->
      if (valor == null) false
      else
        Teclas.doValor(evento.key, evento.utf16CodePoint.toChar())?.also { comando ->
          aplicar(comando, valor)
        } != null
    }
  }
  // permiteAtualizar from the register state is what TelaDaUnidade receives; everything else in
  // the screen lives in the content lambda.
  TelaDaUnidade(moldura, tela, "Caixa", estado.permiteAtualizar, aoTeclar = aoTeclar) {
    ConteudoDoCaixa(
      caixa = caixa,
      comprovanteDoFechamento = comprovanteDoFechamento,
      tela = tela,
      moldura = moldura,
      recusas = recusas,
      estado = estadoDoCaixa,
      extras = extras,
      movimento = movimento,
      comprovanteDoMovimento = comprovanteDoMovimento,
      doMovimento = estadoDoMovimento,
      movimentando = movimentoAberto,
    )
  }
}

private const val FUNDO_DA_UNIDADE = "O caixa da unidade vale para todos os computadores, celulares e operadores. Informe o fundo de troco que está na gaveta; pode ser R$ 0,00. Abrir precisa de internet."

private const val ABRIR_CAIXA_DA_UNIDADE = "Abrir caixa da unidade"

private const val FUNDO_DE_TROCO = "Informe o fundo de troco que está na gaveta. Pode ser R$ 0,00."

private const val FECHA_NO_PAINEL = "O caixa da unidade é fechado no painel, em Caixas."

// Picks which section of the cash register screen to show for each state,
// followed by the error message when there is one.
@ComposicaoForaDaCobertura
@Composable
fun SituacaoDoCaixaNaTela(estado: EstadoDoCaixa, caixa: CaixaViewModel) {
    // For example, an ABERTO state with erro set renders the open panel, then the blind-count
    // section, then the error message.
    when (estado.situacao) {
        SituacaoDoCaixa.FECHADO -> Abertura(estado, caixa)
        SituacaoDoCaixa.ABERTO -> {
            CaixaAberto(estado)
            Fechamento(estado, caixa)
        }
        SituacaoDoCaixa.DE_OUTRO_OPERADOR -> TrocaDeOperador(estado, caixa)
        SituacaoDoCaixa.CAIXA_DA_UNIDADE_ABERTO -> CaixaDaUnidadeAberto(estado)
        // The unit-wide register reuses the normal opening form, only with unit-specific title,
        // button text and explanation.
        SituacaoDoCaixa.CAIXA_DA_UNIDADE_FECHADO -> Abertura(
            estado = estado,
            caixa = caixa,
            titulo = "Abrir caixa da unidade",
            acao = "Abrir caixa da unidade",
            explicacao = "O caixa da unidade vale para todos os computadores, celulares " +
                "e operadores. Informe o fundo de troco que está na gaveta; pode ser " +
                "R$ 0,00. Abrir precisa de internet."
        )
        // While the unit register is being opened, only a busy button is shown; its tap does
        // nothing and no keypad is rendered.
        SituacaoDoCaixa.ABRINDO_CAIXA_DA_UNIDADE -> BotaoPrimario(
            texto = "Abrir caixa da unidade",
            aoTocar = {},
            ocupado = true,
            habilitado = true
        )
        else -> Unit
    }
    // The error is shown under whatever section was chosen, including the states that render
    // nothing above it.
    estado.erro?.let { MensagemDeErro(it) }
}

/**
 * Painel do caixa da unidade aberto: pílula de status, rótulo do caixa (quando houver),
 * horário de abertura, fundo de troco e o aviso de que o fechamento é feito no painel.
 */
@ComposicaoForaDaCobertura
@Composable
private fun CaixaDaUnidadeAberto(estado: EstadoDoCaixa) {
    // Status colours come from the theme composition local, so this panel follows the same success
    // palette as CaixaAberto.
    val status = LocalPmStatus.current
    Painel {
        PilulaDeStatus(
            texto = "Caixa da unidade aberto",
            fundo = status.statusSucessoContainer,
            cor = status.statusSucessoOnContainer,
        )
        estado.caixaDaUnidade?.let { Text(it, fontWeight = FontWeight.Medium, style = PmType.corpo) }
        Row(
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s6),
        ) {
            Column {
                Rotulo("Abertura")
                // A missing opening time shows as empty text rather than failing.
                Text(estado.abertoEm ?: "", style = tabular(PmType.corpo))
            }
            Column {
                Rotulo("Fundo de troco")
                // A missing change fund is shown as zero centavos.
                ValorEmReais((estado.fundoDeTroco ?: 0L), PmType.corpo)
            }
        }
        Text(
            "O caixa da unidade é fechado no painel, em Caixas.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = PmType.corpoSm,
        )
    }
}

/**
 * Formulário de sangria ou suprimento, dentro de um [Painel].
 */
@ComposicaoForaDaCobertura
@Composable
private fun FormularioDoMovimento(
    movimento: MovimentoDoCaixaViewModel,
    comprovante: ImpressaoDoServidorViewModel<String>,
    aoFechar: () -> Unit,
) {
    // The State holder, not its value, is handed to the content, so each field read there
    // subscribes that composable to movement changes.
    val estado = movimento.estado.collectAsState()

    Painel {
        // The Painel's ColumnScope receiver is passed along as the painel argument.
        FormularioDoMovimentoConteudo(movimento, comprovante, aoFechar, estado, this)
    }
}

/**
 * Uma linha do extrato do movimento do caixa, dentro de [LinhaDeLista]: rótulo,
 * hora e motivo, o valor e, quando houver, o botão do comprovante.
 */
@ComposicaoForaDaCobertura
@Composable
private fun LinhaDoMovimentoNaLista(
    linha: LinhaDoMovimento,
    comprovante: ImpressaoDoServidorViewModel<String>,
) {
    // The print state belongs to the shared comprovante, so while any receipt is printing, every
    // row's button is disabled, not just the one that was tapped.
    val impressao by comprovante.estado.collectAsState()

    LinhaDeLista {
        // The text column takes all leftover width, pushing the amount and the receipt button to
        // the end of the row.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = "${linha.rotulo} · ${linha.hora}",
                style = tabular(PmType.corpo),
                fontWeight = FontWeight.Medium,
            )
            Text(
                text = linha.motivo,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = PmType.corpoSm,
            )
        }

        ValorEmReais(linha.valor, PmType.corpo)

        if (linha.temComprovante) {
            BotaoTerciario(
                texto = "Imprimir comprovante (2 vias)",
                aoTocar = { comprovante.imprimir(linha.id) },
                habilitado = !impressao.ocupado,
            )
        }
    }
}

/**
 * A troca de operador em duas etapas: a contagem do caixa de quem sai e a
 * abertura do caixa de quem entra.
 */
@ComposicaoForaDaCobertura
@Composable
private fun TrocaDeOperador(
    estado: EstadoDoCaixa,
    caixa: CaixaViewModel,
) {
    // Only FUNDO_DE_TROCO shows step 2; every other etapa falls through to the count of the outgoing
    // operator's cash.
    when (estado.etapaDaTroca) {
        EtapaDaTroca.FUNDO_DE_TROCO -> {
            Rotulo(texto = "Troca de operador · etapa 2 de 2")
            Abertura(
                estado = estado,
                caixa = caixa,
                titulo = "Abrir o seu caixa",
                acao = "Fechar o anterior e abrir o meu",
            )

            // Going back to the count is blocked while a save is in progress, matching the
            // disabled keypad.
            BotaoTerciario(
                texto = "Voltar à contagem",
                aoTocar = caixa::voltarAContagem,
                habilitado = !estado.gravando,
            )
        }

        else -> {
            Rotulo(texto = "Troca de operador · etapa 1 de 2")
            Fechamento(
                estado = estado,
                caixa = caixa,
                acao = "Confirmar contagem do caixa anterior",
            )
        }
    }
}

// Opening section of the cash register: a title, the float amount, the keypad
// and the primary button that opens the register.

@ComposicaoForaDaCobertura
@Composable
private fun Abertura(
    estado: EstadoDoCaixa,
    caixa: CaixaViewModel,
    titulo: String = "Abrir caixa",
    acao: String = "Abrir caixa",
    explicacao: String = "Informe o fundo de troco que está na gaveta. Pode ser R$ 0,00.",
) {
    // Used for the normal opening, the unit-wide opening and step 2 of the operator change; in all
    // three the button calls caixa::abrir.
    TituloDeSecao(titulo)
    Text(explicacao, style = PmType.corpo, color = MaterialTheme.colorScheme.onSurfaceVariant)

    Rotulo("Fundo de troco")
    ValorEmReais(estado.valor.centavos, PmType.valorGrande)
    // The keypad is disabled while saving so the typed amount cannot change under a pending save;
    // the button stays enabled and shows a busy state instead.
    TecladoDeValor(
        aoTeclar = caixa::teclar,
        aoApagar = caixa::apagar,
        habilitado = !estado.gravando,
        modifier = Modifier.fillMaxWidth(),
    )
    BotaoPrimario(
        texto = "$acao (Enter)",
        aoTocar = caixa::abrir,
        ocupado = estado.gravando,
        habilitado = true,
    )
}

// Panel shown while the cash register is open: status pill, opening time and change fund.
@ComposicaoForaDaCobertura
@Composable
private fun CaixaAberto(estado: EstadoDoCaixa) {
    val status = LocalPmStatus.current
    Painel {
        PilulaDeStatus(
            texto = "Caixa aberto",
            fundo = status.statusSucessoContainer,
            cor = status.statusSucessoOnContainer,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s6),
            verticalAlignment = Alignment.Top,
        ) {
            Column {
                Rotulo(texto = "Abertura")
                Text(
                    text = estado.abertoEm.orEmpty(),
                    style = tabular(PmType.corpo),
                )
            }
            Column {
                Rotulo(texto = "Fundo de troco")
                // Same fallback as the unit panel: a null change fund displays as zero centavos.
                ValorEmReais(centavos = estado.fundoDeTroco ?: 0L, PmType.corpo)
            }
        }
    }
}

/**
 * Fechamento cego: o operador conta o dinheiro e digita o valor; o esperado só aparece depois,
 * na conferência. O botão leva o rótulo da ação seguido de " (Enter)".
 */
@ComposicaoForaDaCobertura
@Composable
private fun Fechamento(
    estado: EstadoDoCaixa,
    caixa: CaixaViewModel,
    acao: String = "Confirmar contagem e fechar caixa",
) {
    TituloDeSecao("Fechamento cego")
    Text(
        "Conte o dinheiro e informe o valor. O esperado s\u00f3 aparece depois, na confer\u00eancia.",
        style = PmType.corpo,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Rotulo("Valor contado")
    // Only the typed amount is displayed; nothing in this section reads an expected total, which
    // keeps the count blind.
    ValorEmReais(estado.valor.centavos, PmType.valorGrande)
    TecladoDeValor(
        remember(caixa) { caixa::teclar },
        remember(caixa) { caixa::apagar },
        Modifier.fillMaxWidth(),
        !estado.gravando,
    )
    // Unlike Abertura, the enabled flag is not passed here, so this button uses BotaoPrimario's
    // default.
    BotaoPrimario(
        "$acao (Enter)",
        remember(caixa) { caixa::fechar },
        ocupado = estado.gravando,
    )
}

// Conteúdo da tela do caixa: avisos, botões, situação do caixa, sangria e suprimento
// e a lista de movimentos.
@Composable
private fun ColumnScope.ConteudoDoCaixa(
    caixa: CaixaViewModel,
    recusas: State<List<AvisoDoUpload>>,
    estado: State<EstadoDoCaixa>,
    doMovimento: State<EstadoDoMovimento>,
    movimentando: MutableState<Boolean>,
    extras: @Composable ColumnScope.() -> Unit,
    movimento: MovimentoDoCaixaViewModel,
    comprovanteDoMovimento: ImpressaoDoServidorViewModel<String>,
    comprovanteDoFechamento: ImpressaoDoServidorViewModel<String>,
    tela: Tela.Caixa,
    moldura: MolduraDaUnidade,
) {
    // Dismissal of rejected upload warnings goes straight to the register view model; the list
    // comes from its avisos flow.
    AvisosRecusados(recusas.value, remember(caixa) { caixa::dispensar })
    estado.value.aviso?.let { AvisoNeutro(it) }
    estado.value.confirmacao?.let { Confirmacao(it) }
    // The closing receipt button is placed above the sections and is shown for every register
    // state.
    BotaoDeImpressaoDoServidor(comprovanteDoFechamento, "Imprimir comprovante (2 vias)")
    // Com uma retomada pendente e o caixa aberto, oferece continuar a saída.
    if (tela.retomada != null && (
            estado.value.situacao == SituacaoDoCaixa.ABERTO ||
            estado.value.situacao == SituacaoDoCaixa.CAIXA_DA_UNIDADE_ABERTO
        )
    ) {
        val navegacao = moldura.navegacao
        // Keyed on the navigation object, so the callback is rebuilt only if the frame provides a
        // different one.
        val aoContinuar = remember(navegacao) { navegacao::voltarDoCaixa }
        BotaoPrimario(
            texto = "Continuar a saída",
            aoTocar = aoContinuar,
        )
    }
    // Situação do caixa e movimentos lado a lado. Cada metade tem peso igual.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s6),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(PmSpacing.s3),
            horizontalAlignment = Alignment.Start,
        ) {
            // extras from the caller are placed under the register section in the same column,
            // after any error message.
            SituacaoDoCaixaNaTela(estado.value, caixa)
            extras()
        }
        // Sangria e suprimento: os movimentos do caixa, só quando há caixa.
        if (estado.value.situacao != SituacaoDoCaixa.SEM_CAIXA) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(PmSpacing.s3),
                horizontalAlignment = Alignment.Start,
            ) {
                TituloDeSecao("Sangria e suprimento")
                // The movement state's own notice, when present, is shown whether or not movements
                // are allowed.
                doMovimento.value.situacao.aviso?.let { AvisoNeutro(it) }
                if (doMovimento.value.situacao == SituacaoDoMovimento.LIBERADO) {
                    if (movimentando.value) {
                        // Closing first dismisses the movement receipt and then hides the form;
                        // because the flag is shared, the keys then fall back to the register's
                        // amount, or to none.
                        val aoFecharFormulario = remember(comprovanteDoMovimento) {
                            {
                                comprovanteDoMovimento.dispensar()
                                movimentando.value = false
                            }
                        }
                        FormularioDoMovimento(movimento, comprovanteDoMovimento, aoFecharFormulario)
                    } else {
                        // No key is needed: movimentando is the same remembered MutableState for
                        // the life of TelaDoCaixa.
                        val aoLancar = remember { { movimentando.value = true } }
                        BotaoSecundario(
                            texto = "Lançar sangria ou suprimento",
                            aoTocar = aoLancar,
                            modifier = Modifier.fillMaxWidth(),
                            habilitado = !estado.value.gravando,
                        )
                    }
                }
                // Print messages for movement receipts stay visible even after the form is closed.
                MensagemDaImpressaoDoServidor(comprovanteDoMovimento)
                if (doMovimento.value.movimentos.isNotEmpty()) {
                    Rotulo("Movimentos deste caixa")
                    // Todas as linhas usam o mesmo comprovante do movimento.
                    doMovimento.value.movimentos.forEach { linha ->
                        LinhaDoMovimentoNaLista(linha, comprovanteDoMovimento)
                    }
                }
            }
        }
    }
}

/** Le o valor atual do estado do movimento. */
private fun valorDoEstadoDoMovimento(estado: State<EstadoDoMovimento>): EstadoDoMovimento = estado.value

/**
 * O corpo do registro: os tipos de movimento, o valor, o motivo, as
 * mensagens, a impressao do comprovante e a acao conforme o tipo.
 */
@Composable
private fun FormularioDoMovimentoConteudo(
    movimento: MovimentoDoCaixaViewModel,
    comprovante: ImpressaoDoServidorViewModel<String>,
    aoFechar: () -> Unit,
    estado: State<EstadoDoMovimento>,
    painel: ColumnScope,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One button per movement type, each of equal width; the selected type is drawn as primary
        // and the others as secondary, and tapping any of them selects it.
        TipoDeMovimento.entries.forEach { tipo ->
            if (tipo == valorDoEstadoDoMovimento(estado).tipo) {
                BotaoPrimario(
                    texto = tipo.rotulo,
                    aoTocar = { movimento.escolherTipo(tipo) },
                    modifier = Modifier.weight(1f),
                    habilitado = !valorDoEstadoDoMovimento(estado).gravando,
                )
            } else {
                BotaoSecundario(
                    texto = tipo.rotulo,
                    aoTocar = { movimento.escolherTipo(tipo) },
                    modifier = Modifier.weight(1f),
                    habilitado = !valorDoEstadoDoMovimento(estado).gravando,
                )
            }
        }
        // Fechar stays enabled even while a movement is being saved.
        BotaoTerciario("Fechar", aoFechar)
    }

    Rotulo("Valor")
    val valorDigitado = valorDoEstadoDoMovimento(estado).valor
    ValorEmReais(
        centavos = valorDigitado.centavos,
        estilo = PmType.valorGrande,
    )
    TecladoDeValor(
        aoTeclar = { movimento.teclar(it) },
        aoApagar = { movimento.apagar() },
        modifier = Modifier.fillMaxWidth(),
        habilitado = !valorDoEstadoDoMovimento(estado).gravando,
    )

    val motivo = valorDoEstadoDoMovimento(estado).motivo
    // The reason text goes to the view model on each change and is shown back from the state, so
    // the field holds no text of its own.
    Campo(
        rotulo = "Motivo",
        valor = motivo,
        aoMudar = { movimento.escreverMotivo(it) },
        habilitado = !valorDoEstadoDoMovimento(estado).gravando,
    )

    valorDoEstadoDoMovimento(estado).erro?.let { MensagemDeErro(it) }
    valorDoEstadoDoMovimento(estado).confirmacao?.let {
        Confirmacao(it)
    }
    BotaoDeImpressaoDoServidor(
        impressao = comprovante,
        rotulo = "Imprimir comprovante (2 vias)",
        false,
    )
    // The label comes from the state as rotuloDaAcao; tapping calls registrar, the same call Enter
    // makes while the form is open, and the button shows busy while saving.
    BotaoPrimario(
        texto = valorDoEstadoDoMovimento(estado).rotuloDaAcao,
        aoTocar = { movimento.registrar() },
        ocupado = valorDoEstadoDoMovimento(estado).gravando,
    )
}

/** Le o valor atual do estado da impressao. */
private fun valorDaImpressao(impressao: State<EstadoDaImpressaoDoServidor>): EstadoDaImpressaoDoServidor =
    impressao.value
