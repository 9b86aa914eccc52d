/*
 * Compose screens for the operator's work on one vehicle's stay in the yard, plus a training-mode
 * panel. AcoesDaEstadiaNaConsulta keeps a single nullable PainelDaEstadia state keyed by the stay
 * id. Its buttons set that state, and a when block draws the matching panel, building its view
 * model through the AcoesDaEstadia factories with one shared coroutine scope. Each panel collects
 * its view model's estado flow and picks what to show from flags such as carregando, concluida,
 * confirmacao and gravando. Panels that change stay data close through a callback that also asks
 * for a re-read. Sheets go through FolhaSobreATela, then SobreATela, then a Dialog, whose dismiss
 * request calls the same aoFechar as the header's Fechar button.
 */
package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.normetra.operador.entrada.EscolhasDaEntradaViewModel
import com.normetra.operador.estadia.CorrecaoDePlacaViewModel
import com.normetra.operador.estadia.EdicaoDaEntradaViewModel
import com.normetra.operador.estadia.MudancaDaEstadiaViewModel
import com.normetra.operador.estadia.MudancaPossivel
import com.normetra.operador.estadia.TrocaDeVagaViewModel
import com.normetra.operador.treinamento.ModoTreinamentoViewModel
import com.normetra.tema.ComposicaoForaDaCobertura
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.normetra.operador.consulta.VeiculoNoPatio
import com.normetra.operador.navegacao.NavegacaoDoOperador
import com.normetra.operador.vistoria.EstadiaDaVistoria
import com.normetra.tema.PmSpacing
import androidx.compose.material3.CircularProgressIndicator
import com.normetra.operador.impressao.ReimpressaoDoTicketViewModel
import com.normetra.tema.PmType
import com.normetra.operador.recibo.ReciboViewModel
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.State
import com.normetra.operador.estadia.EstadoDaCorrecao
import com.normetra.operador.estadia.EstadoDaTroca
import com.normetra.ui.TecladoDePlacaNaTela
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import com.normetra.operador.impressao.EstadoDaReimpressao
import com.normetra.operador.recibo.EstadoDoRecibo
import com.normetra.operador.treinamento.EstadoDoTreinamento

/**
 * Painel do treinamento: mostra as regras, a demonstração ou o movimento
 * marcado, conforme o modo atual.
 */
@ComposicaoForaDaCobertura
@Composable
fun PainelDoTreinamento(treinamento: ModoTreinamentoViewModel) {
    // The State object itself is passed down, not its value, so the value is read inside
    // ConteudoDoPainelDoTreinamento and only that composable depends on it.
    val estado = treinamento.estado.collectAsState()
    Painel {
        ConteudoDoPainelDoTreinamento(treinamento, estado)
    }
}

/** Ações da estadia de um veículo no pátio e, logo abaixo delas, o painel aberto por uma delas. */
@ComposicaoForaDaCobertura
@Composable
internal fun AcoesDaEstadiaNaConsulta(
    estadia: VeiculoNoPatio,
    navegacao: NavegacaoDoOperador,
    /** Desenhado dentro da linha: `weight` pertence à linha. */
    pedirRetirada: @Composable (Modifier) -> Unit,
    acoes: AcoesDaEstadia,
    vistorias: List<EstadiaDaVistoria>,
    aoAbrirVistoria: (EstadiaDaVistoria) -> Unit,
    editaFormaDePagamento: Boolean = false,
) {
    // Every remembered panel state and view model below is keyed by this id, so a different stay
    // starts from scratch.
    val estadiaId = estadia.estadiaId
    // One scope for the whole composable, handed to every view model factory below. It is
    // cancelled only when AcoesDaEstadiaNaConsulta leaves composition; closing a single panel does
    // not cancel it.
    val escopo = rememberCoroutineScope()
    // Chaveado pela estadia: trocou de veículo, nenhum painel fica aberto.
    var aberto by remember(estadiaId) { mutableStateOf<PainelDaEstadia?>(null) }
    // Fecha o painel aberto e relê a estadia.
    val fecharEReler: () -> Unit = {
        aberto = null
        acoes.aoMudarOsDados()
    }
    // Registering the exit navigates away instead of opening a panel, so it never touches the
    // aberto state.
    BotaoPrimario("Registrar saída", aoTocar = { navegacao.abrirSaida(estadiaId) })
    Row(
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
        verticalAlignment = Alignment.Top,
    ) {
        // Both buttons in this row carry weight(1f). When there are no vistorias, the reprint
        // button is the only weighted child and fills the row.
        BotaoSecundario(
            "Reimprimir ticket",
            aoTocar = { aberto = PainelDaEstadia.REIMPRESSAO },
            modifier = Modifier.weight(1f),
        )
        // Só aparece quando há vistorias.
        if (vistorias.isNotEmpty()) {
            BotaoSecundario(
                "Vistoria",
                aoTocar = { aberto = PainelDaEstadia.VISTORIAS },
                modifier = Modifier.weight(1f),
            )
        }
    }
    // Só quando a estadia diz que emite recibo.
    if (estadia.emiteRecibo) {
        // This button is alone on its line, so it uses fillMaxWidth instead of a row weight.
        BotaoSecundario(
            "Imprimir recibo",
            aoTocar = { aberto = PainelDaEstadia.RECIBO },
            modifier = Modifier.fillMaxWidth(),
        )
    }
    // "Editar" opens a submenu rather than a form; "Cancelar estadia" opens the change panel
    // limited to cancellation.
    Row(
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
        verticalAlignment = Alignment.Top,
    ) {
        BotaoSecundario(
            "Editar",
            aoTocar = { aberto = PainelDaEstadia.EDITAR },
            modifier = Modifier.weight(1f),
        )
        BotaoSecundario(
            "Cancelar estadia",
            aoTocar = { aberto = PainelDaEstadia.CANCELAMENTO },
            modifier = Modifier.weight(1f),
        )
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
        verticalAlignment = Alignment.Top,
    ) {
        // The map button and the caller's retirada control split this row evenly, each taking
        // weight(1f) from the same RowScope.
        BotaoSecundario(
            "Ver no mapa",
            aoTocar = { navegacao.abrirMapa(estadia.vagaId) },
            modifier = Modifier.weight(1f),
        )
        // The weight modifier is created here because only this RowScope can build it; the caller
        // must apply it to its outermost element.
        pedirRetirada(Modifier.weight(1f))
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
        verticalAlignment = Alignment.Top,
    ) {
        BotaoSecundario(
            "Adicionar serviço",
            aoTocar = { aberto = PainelDaEstadia.SERVICO },
            modifier = Modifier.weight(1f),
        )
        BotaoSecundario(
            "Estornar pagamento",
            aoTocar = { aberto = PainelDaEstadia.ESTORNO },
            modifier = Modifier.weight(1f),
        )
    }
    // The flag defaults to false, so callers that don't pass it never see this button.
    if (editaFormaDePagamento) {
        BotaoSecundario(
            "Editar forma de pagamento",
            aoTocar = { aberto = PainelDaEstadia.FORMA_DE_PAGAMENTO },
            modifier = Modifier.fillMaxWidth(),
        )
    }
    // There is only one aberto value, so at most one panel shows at a time, and opening another
    // replaces the current one.
    when (aberto) {
        null -> Unit
        // The EDITAR submenu's buttons overwrite aberto with the chosen panel, so the submenu
        // disappears rather than stacking. Its Fechar only clears the state and does not re-read
        // the stay.
        PainelDaEstadia.EDITAR -> {
            Painel {
                Cabecalho("Editar", aoFechar = { aberto = null })
                BotaoSecundario(
                    "Corrigir placa",
                    aoTocar = { aberto = PainelDaEstadia.CORRECAO },
                    modifier = Modifier.fillMaxWidth(),
                )
                BotaoSecundario(
                    "Mudar de vaga",
                    aoTocar = { aberto = PainelDaEstadia.TROCA_DE_VAGA },
                    modifier = Modifier.fillMaxWidth(),
                )
                BotaoSecundario(
                    "Marca, modelo e cor",
                    aoTocar = { aberto = PainelDaEstadia.EDICAO_DA_ENTRADA },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        PainelDaEstadia.CANCELAMENTO -> {
            // A remember inside a when branch is forgotten when the branch leaves composition, so
            // every reopening of this panel builds a fresh view model.
            val mudanca = remember(estadiaId) { acoes.criarMudanca(escopo, estadiaId) }
            // The filter to CANCELAR hides the other changes, and fecharEReler re-reads the stay
            // once the panel closes.
            PainelDaMudanca(mudanca, somente = MudancaPossivel.CANCELAR, aoFechar = fecharEReler)
        }
        PainelDaEstadia.EVASAO -> {
            // Uses the same view model factory as cancellation, with only the somente filter
            // changed; this branch is reached from the "Marcar evasão" button below the divider.
            val mudanca = remember(estadiaId) { acoes.criarMudanca(escopo, estadiaId) }
            PainelDaMudanca(mudanca, somente = MudancaPossivel.MARCAR_EVASAO, aoFechar = fecharEReler)
        }
        PainelDaEstadia.EDICAO_DA_ENTRADA -> {
            // The edit factory returns two view models, the edit itself and the vehicle choices,
            // which are destructured here.
            val (edicao, escolhas) = remember(estadiaId) { acoes.criarEdicao(escopo, estadiaId) }
            PainelDaEdicaoDaEntrada(edicao, escolhas, aoFechar = fecharEReler)
        }
        PainelDaEstadia.CORRECAO -> {
            val correcao = remember(estadiaId) { acoes.criarCorrecao(escopo, estadiaId) }
            PainelDaCorrecao(correcao, aoFechar = fecharEReler)
        }
        PainelDaEstadia.TROCA_DE_VAGA -> {
            val troca = remember(estadiaId) { acoes.criarTroca(escopo, estadiaId) }
            PainelDaTrocaDeVaga(troca, aoFechar = fecharEReler)
        }
        // Reprint and receipt close with aberto = null alone, so acoes.aoMudarOsDados is not
        // called after them.
        PainelDaEstadia.REIMPRESSAO -> {
            val reimpressao = remember(estadiaId) { acoes.criarReimpressao(escopo, estadiaId) }
            PainelDaReimpressao(
                reimpressao,
                aoFechar = { aberto = null },
            )
        }
        PainelDaEstadia.RECIBO -> {
            val recibo = remember(estadiaId) { acoes.criarRecibo(escopo, estadiaId) }
            PainelDoRecibo(recibo, aoFechar = { aberto = null })
        }
        PainelDaEstadia.SERVICO -> {
            val servico = remember(estadiaId) { acoes.criarServico(escopo, estadiaId) }
            PainelDoServicoDaEstadia(servico, aoFechar = fecharEReler)
        }
        PainelDaEstadia.ESTORNO -> {
            val estorno = remember(estadiaId) { acoes.criarEstorno(escopo, estadiaId) }
            Estorno(estorno, aoFechar = fecharEReler)
        }
        PainelDaEstadia.FORMA_DE_PAGAMENTO -> {
            val formaDePagamento = remember(estadiaId) { acoes.criarFormaDePagamento(escopo, estadiaId) }
            PainelDaFormaDePagamento(formaDePagamento, aoFechar = fecharEReler)
        }
        // No view model here: choosing a vistoria first clears aberto, then hands the choice to
        // the caller.
        PainelDaEstadia.VISTORIAS -> {
            EscolhaDaVistoria(
                vistorias = vistorias,
                aoEscolher = { vistoria ->
                    aberto = null
                    aoAbrirVistoria(vistoria)
                },
                aoFechar = { aberto = null },
            )
        }
    }
    // The when block above comes before this divider, so any open panel, including the evasão one,
    // is drawn above it.
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    BotaoTerciario(
        "Marcar evasão",
        aoTocar = { aberto = PainelDaEstadia.EVASAO },
    )
}

// Lists the vistorias and lets the operator pick one.
@ComposicaoForaDaCobertura
@Composable
fun EscolhaDaVistoria(
    vistorias: List<EstadiaDaVistoria>,
    aoEscolher: (EstadiaDaVistoria) -> Unit,
    aoFechar: () -> Unit,
) {
    // One full-width button per vistoria, labelled with its momento name; an empty list leaves
    // only the header.
    Painel {
        Cabecalho("Vistoria", aoFechar)
        vistorias.forEach { estadia ->
            BotaoSecundario(
                texto = estadia.momento.nome,
                aoTocar = { aoEscolher(estadia) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

// Sheet for reprinting the stay's ticket: status text, result message, the reprint and
// view buttons, and the full-screen ticket view while one is open.
@ComposicaoForaDaCobertura
@Composable
fun PainelDaReimpressao(
  reimpressao: ReimpressaoDoTicketViewModel,
  aoFechar: () -> Unit,
) {
  // The delegate re-reads the latest estado on each recomposition of this sheet.
  val estado by reimpressao.estado.collectAsState()
  FolhaSobreATela(titulo = "Reimprimir ticket", aoFechar = aoFechar) {
    // The early return exits only the content lambda. The header is already drawn by
    // FolhaSobreATela, so during loading the sheet shows its title, Fechar and the spinner.
    if (estado.carregando) {
      CircularProgressIndicator()
      return@FolhaSobreATela
    }
    Text(
      text =
        "Cada reimpressão fica registrada na estadia, com quem reimprimiu. " +
          "Com o carro no pátio, o ticket reimpresso, no papel ou na tela, " +
          "também retira o carro.",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = PmType.corpo,
    )
    // The unavailability notice is optional and shows above the result message.
    estado.indisponivel?.let { AvisoNeutro(it) }
    // A null message draws nothing; otherwise falhou decides between error and confirmation
    // styling.
    ResultadoDaReimpressao(estado.mensagem, estado.falhou)
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3)) {
      // Reprinting is disabled unless podeReimprimir is true, and shows as busy while trabalhando
      // is true.
      BotaoPrimario(
        texto = "Reimprimir ticket",
        aoTocar = reimpressao::reimprimir,
        modifier = Modifier.weight(1f),
        habilitado = estado.podeReimprimir,
        ocupado = estado.trabalhando,
      )
      // Viewing on screen has its own enable flag, podeVisualizar, separate from podeReimprimir.
      BotaoSecundario(
        texto = "Visualizar ticket",
        aoTocar = reimpressao::mostrarNaTela,
        modifier = Modifier.weight(1f),
        habilitado = estado.podeVisualizar,
      )
    }
  }
  // The full-screen ticket is drawn after the sheet, outside its content lambda, so the loading
  // early return never hides it. It stays while ticketNaTela is non-null, and its close callback
  // goes to fecharTicketNaTela.
  estado.ticketNaTela?.let { impresso ->
    TicketNaTelaCheia(impresso) { reimpressao.fecharTicketNaTela() }
  }
}

/** Reimpressão do TICKET de uma estadia. */
@ComposicaoForaDaCobertura
@Composable
fun ReimpressaoDaEstadia(
    estadiaId: String,
    criarReimpressao: (kotlinx.coroutines.CoroutineScope, String) -> ReimpressaoDoTicketViewModel,
    aoFechar: () -> Unit,
) {
    // ReimprimirTicket composes this only while its dialog is open, so this scope and the view
    // model built with it are dropped each time the dialog closes.
    val escopo = androidx.compose.runtime.rememberCoroutineScope()
    // Keyed by the stay id, so a different stay gets a new view model even if the dialog stays
    // open.
    val reimpressao = remember(estadiaId) { criarReimpressao(escopo, estadiaId) }
    PainelDaReimpressao(reimpressao = reimpressao, aoFechar = aoFechar)
}

/** Ação "Reimprimir ticket" + sua folha. */
@ComposicaoForaDaCobertura
@Composable
fun ReimprimirTicket(
    estadiaId: String,
    criarReimpressao: (kotlinx.coroutines.CoroutineScope, String) -> ReimpressaoDoTicketViewModel,
    habilitado: Boolean = true,
) {
    // Kept as a MutableState and accessed through .value rather than a delegate; keyed so that
    // switching stays closes the dialog.
    val aberto = remember(estadiaId) { mutableStateOf(false) }
    BotaoSecundario(
        texto = "Reimprimir ticket",
        aoTocar = { aberto.value = true },
        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
        habilitado = habilitado,
    )
    // Closing sets the flag to false, which removes ReimpressaoDaEstadia from composition.
    if (aberto.value) {
        ReimpressaoDaEstadia(
            estadiaId = estadiaId,
            criarReimpressao = criarReimpressao,
            aoFechar = { aberto.value = false },
        )
    }
}

/**
 * Painel do RECIBO: observa o estado do [ReciboViewModel] e o mostra
 * numa folha sobre a tela.
 */
@ComposicaoForaDaCobertura
@Composable
fun PainelDoRecibo(recibo: ReciboViewModel, aoFechar: () -> Unit) {
    // The receipt content runs as a ColumnScope extension inside the sheet's Painel.
    FolhaSobreATela(titulo = "Imprimir recibo", aoFechar = aoFechar) { ConteudoDoPainelDoRecibo(recibo) }
}

/**
 * Recibo da estadia: cria o [ReciboViewModel] e monta o painel.
 * Escopo VIVE COM O PAINEL.
 */
@ComposicaoForaDaCobertura
@Composable
fun ReciboDaEstadia(
    estadiaId: String,
    criarRecibo: (kotlinx.coroutines.CoroutineScope, String) -> ReciboViewModel,
    aoFechar: () -> Unit,
) {
    // Same lifetime pattern as the reprint: this scope lives only while ImprimirRecibo keeps the
    // dialog open.
    val escopo = androidx.compose.runtime.rememberCoroutineScope()
    val recibo = remember(estadiaId) { criarRecibo(escopo, estadiaId) }
    PainelDoRecibo(recibo = recibo, aoFechar = aoFechar)
}

/**
 * Receipt button plus its dialog; the dialog and its view model exist only while the button's flag
 * is on.
 */
@ComposicaoForaDaCobertura
@Composable
fun ImprimirRecibo(
    estadiaId: String,
    criarRecibo: (CoroutineScope, String) -> ReciboViewModel,
    habilitado: Boolean = true
) {
    // Whether the receipt dialog is open; reset when the stay changes.
    var aberto by remember(estadiaId) { mutableStateOf(false) }
    // habilitado only gates the button; a dialog that is already open stays open even if the flag
    // turns false.
    BotaoSecundario(
        texto = "Imprimir recibo",
        aoTocar = { aberto = true },
        habilitado = habilitado,
        modifier = Modifier.fillMaxWidth()
    )
    if (aberto) {
        ReciboDaEstadia(
            estadiaId = estadiaId,
            criarRecibo = criarRecibo,
            aoFechar = { aberto = false }
        )
    }
}


/**
 * Shared by the reprint sheet and the receipt content to show the outcome of the last action.
 */
@ComposicaoForaDaCobertura
@Composable
private fun ResultadoDaReimpressao(
    mensagem: String?,
    falhou: Boolean
) {
    mensagem?.let { texto ->
        if (falhou) {
            MensagemDeErro(texto)
        } else {
            Confirmacao(texto)
        }
    }
}


/**
 * The title takes every bit of width left over after the Fechar button, which keeps that button at
 * the end of the row.
 */
@ComposicaoForaDaCobertura
@Composable
fun Cabecalho(titulo: String, aoFechar: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = titulo,
            modifier = Modifier.weight(1f),
            style = PmType.titulo3
        )
        BotaoTerciario("Fechar", aoFechar)
    }
}

// Sheet with a header and content, shown in a dialog.
@ComposicaoForaDaCobertura
@Composable
fun FolhaSobreATela(titulo: String, aoFechar: () -> Unit, conteudo: @Composable ColumnScope.() -> Unit) {
    // The Dialog dismiss and the header's Fechar call the same aoFechar, so both ways of leaving
    // behave the same.
    SobreATela(aoFechar = aoFechar) {
        Painel {
            Cabecalho(titulo = titulo, aoFechar = aoFechar)
            conteudo()
        }
    }
}

// Dialog whose content is limited to the sheet's maximum width.
@ComposicaoForaDaCobertura
@Composable
fun SobreATela(aoFechar: () -> Unit, conteudo: @Composable () -> Unit) {
    // With default DialogProperties, a back press or a tap outside triggers onDismissRequest. The
    // Box caps the content at MedidasDaFolha.larguraMaxima and anchors it at the top start.
    Dialog(onDismissRequest = aoFechar, properties = DialogProperties()) {
        Box(
            modifier = Modifier.widthIn(max = MedidasDaFolha.larguraMaxima),
            contentAlignment = Alignment.TopStart
        ) { conteudo() }
    }
}

/** Painel de mudança da estadia: só os botões que a permissão do papel autoriza. */
@Composable
fun PainelDaMudanca(
    mudanca: MudancaDaEstadiaViewModel,
    somente: MudancaPossivel? = null,
    aoFechar: () -> Unit,
) {
    // possiveis below is derived on every recomposition from the latest estado.
    val estado = mudanca.estado.collectAsState()
    // Com uma mudança fixada, só ela é oferecida.
    val possiveis = estado.value.possiveis.filter { somente == null || it == somente }

    Painel {
        // With a fixed change the title is that change's label; otherwise it is the generic title.
        Cabecalho(somente?.rotulo ?: "Mudança da estadia", aoFechar)
        // The plate and entry summary appears only once the stay is loaded; the entry time is
        // optional inside it.
        estado.value.estadia?.let {
            Row(
                horizontalArrangement = Arrangement.spacedBy(PmSpacing.s4),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PlacaOuSemPlaca(it.placa)
                estado.value.entrada?.let { entrada ->
                    Text("Entrada $entrada", style = tabular(PmType.corpo))
                }
            }
        }
        estado.value.aviso?.let { AvisoNeutro(it) }
        estado.value.concluida?.let { Confirmacao(it) }

        // This covers the case where the view model offers changes but none match the filter. For
        // example, possiveis = [REABRIR] with somente = CANCELAR filters down to nothing, so this
        // notice shows instead of the form.
        if (estado.value.possiveis.isNotEmpty() && possiveis.isEmpty() && estado.value.concluida == null) {
            AvisoNeutro("Seu papel nesta unidade não permite esta mudança.")
        }

        // The motive field and the buttons show only while at least one allowed change remains and
        // none has been concluded.
        if (possiveis.isNotEmpty() && estado.value.concluida == null) {
            // O aviso das devoluções só aparece quando alguma mudança devolve pagamento.
            if (possiveis.any { it.devolvePagamento }) {
                estado.value.avisoDasDevolucoes?.let { AvisoNeutro(it) }
            }

            // Remembered per view model so that each recomposition passes the same callback
            // instance; typing is disabled while gravando.
            Campo(
                rotulo = "Motivo",
                valor = estado.value.motivo,
                aoMudar = remember(mudanca) { mudanca::escreverMotivo },
                habilitado = !estado.value.gravando,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
            ) {
                // One button per allowed change, each sharing the row by weight. The when has no
                // else, so adding a MudancaPossivel value needs a matching branch here.
                possiveis.forEach { mudancaPossivel ->
                    BotaoPrimario(
                        texto = mudancaPossivel.rotulo,
                        aoTocar =
                            when (mudancaPossivel) {
                                MudancaPossivel.CANCELAR -> remember(mudanca) { mudanca::cancelar }
                                MudancaPossivel.MARCAR_EVASAO -> remember(mudanca) { mudanca::marcarEvasao }
                                MudancaPossivel.REABRIR -> remember(mudanca) { mudanca::reabrir }
                            },
                        ocupado = estado.value.gravando,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }

        // Errors are drawn last and outside the conclusion check, so they still show after a
        // change completes.
        estado.value.erro?.let { MensagemDeErro(it) }
    }
}

/**
 * Painel da edição de UMA entrada.
 *
 * Reusa as PRÓPRIAS escolhas do “Nova entrada” — o mesmo componente Compose — com o
 * [EscolhasDaEntradaViewModel] recebido.
 */
@Composable
fun PainelDaEdicaoDaEntrada(
    edicao: EdicaoDaEntradaViewModel,
    escolhas: EscolhasDaEntradaViewModel,
    aoFechar: () -> Unit,
) {
    // Lifecycle-aware collection stops collecting while the lifecycle is below STARTED, unlike
    // collectAsState used in the other panels.
    val estado by edicao.estado.collectAsStateWithLifecycle()
    val escolhido by escolhas.estado.collectAsStateWithLifecycle()

    Painel {
        Cabecalho("Editar entrada", aoFechar)

        // Copied into a local val so the null check below smart-casts it, which lets the Salvar
        // lambda use entrada.veiculo without a null check.
        val entrada = estado.entrada
        entrada?.let {
            Row(
                horizontalArrangement = Arrangement.spacedBy(PmSpacing.s4),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PlacaOuSemPlaca(it.placa)
                Text("Ticket ${it.ticket}", style = PmType.codigo)
            }
        }

        estado.aviso?.let { AvisoNeutro(it) }
        estado.concluida?.let { Confirmacao(it) }

        // The form needs all three conditions: a loaded entry, edit permission, and no finished
        // save.
        if (entrada != null && estado.podeEditar && estado.concluida == null) {
            estado.restantes?.let { contexto ->
                Text(
                    text = contexto,
                    style = PmType.corpo,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // A MESMA grade de linhas do "Nova entrada".
            EscolhasDoVeiculo(
                estado = escolhido,
                escolhas = escolhas,
                habilitado = !estado.gravando,
            )

            // Erro fica ACIMA do botão.
            estado.erro?.let { MensagemDeErro(it) }

            // The lambda reads escolhas.estado.value when tapped, not the collected escolhido, so
            // it saves the latest choices. The entrada key rebuilds it whenever the entry changes,
            // and the trailing Unit discards whatever salvar returns.
            BotaoPrimario(
                texto = "Salvar",
                ocupado = estado.gravando,
                aoTocar = remember(edicao, escolhas, entrada) {
                    { edicao.salvar(escolhas.estado.value.editado(entrada.veiculo)); Unit }
                },
            )
        }
    }
}

@Composable
internal fun PainelDaCorrecao(
    correcao: CorrecaoDePlacaViewModel,
    aoFechar: () -> Unit,
) {
    // Plain collectAsState, so collection continues regardless of lifecycle state.
    val estado by correcao.estado.collectAsState()
    Painel {
        Cabecalho("Corrigir placa", aoFechar)
        // The current plate shows only once the stay is loaded.
        estado.estadia?.let { estadia ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(PmSpacing.s4),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Placa de agora", style = PmType.corpo)
                PlacaOuSemPlaca(estadia.placa)
            }
        }
        estado.aviso?.let { AvisoNeutro(it) }
        estado.concluida?.let { Confirmacao(it) }
        // Copied into a local val so the non-null branch can pass it straight to Text.
        val confirmacao = estado.confirmacao
        // Both the review step and the typing step are hidden after a correction concludes, or
        // when correcting is not allowed.
        if (estado.concluida == null && estado.podeCorrigir) {
            // A pending confirmation shows the review step; otherwise the new plate is typed.
            if (confirmacao != null) {
                Text(confirmacao, style = PmType.titulo3)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
                    verticalAlignment = Alignment.Top,
                ) {
                    // confirmar commits the reviewed plate; Voltar is disabled while saving so the
                    // review can't be abandoned halfway through.
                    BotaoPrimario(
                        texto = "Corrigir placa",
                        aoTocar = correcao::confirmar,
                        modifier = Modifier.weight(1f),
                        ocupado = estado.gravando,
                    )
                    BotaoTerciario(
                        texto = "Voltar",
                        aoTocar = correcao::voltar,
                        habilitado = !estado.gravando,
                    )
                }
            } else {
                // The on-screen plate keyboard reports every key, delete, clear and cursor move to
                // the view model, which holds the typed plate in estado.teclado.
                Rotulo("Placa nova")
                TecladoDePlacaNaTela(
                    teclado = estado.teclado,
                    aoTeclar = correcao::teclar,
                    aoApagar = correcao::apagar,
                    aoLimpar = correcao::limpar,
                    aoIrPara = correcao::irPara,
                    habilitado = !estado.gravando,
                )
                // Confirming the motive field calls revisar, the same action as the button below.
                Campo(
                    rotulo = "Motivo",
                    valor = estado.motivo,
                    aoMudar = correcao::escreverMotivo,
                    aoConfirmar = correcao::revisar,
                    habilitado = !estado.gravando,
                )
                BotaoPrimario("Revisar a correção", correcao::revisar)
            }
        }
        // Errors show in both steps, and also after a conclusion.
        estado.erro?.let { MensagemDeErro(it) }
    }
}

// Panel for moving a stay to another parking space: header, current space, notices,
// and either the move confirmation or the searchable list of free spaces.
@Composable
fun PainelDaTrocaDeVaga(troca: TrocaDeVagaViewModel, aoFechar: () -> Unit) {
    val estado by troca.estado.collectAsState()

    Painel {
        Cabecalho("Mudar de vaga", aoFechar)
        Row(
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s4),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The plate row draws before the stay loads; until then the plate passed in is null.
            PlacaOuSemPlaca(estado.estadia?.placa)
            Text("Vaga de agora: ${estado.vagaAtual}", style = tabular(PmType.corpo))
        }
        estado.aviso?.let { AvisoNeutro(it) }
        estado.concluida?.let { Confirmacao(it) }
        // Nothing below the notices shows while loading, after the move concludes, or without
        // permission to move.
        if (!estado.carregando && estado.concluida == null && estado.podeTrocar) {
            val confirmacao = estado.confirmacao
            // A pending confirmation takes priority over the space list.
            if (confirmacao != null) {
                Text(confirmacao, style = PmType.titulo3)
                Row(horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3)) {
                    BotaoPrimario("Mover", troca::confirmar,
                        modifier = Modifier.weight(1f), ocupado = estado.gravando)
                    BotaoTerciario("Voltar", troca::voltar, habilitado = !estado.gravando)
                }
            } else if (estado.semVagaCompativel) {
                AvisoNeutro("Nenhuma vaga livre aceita este veículo agora.")
            } else {
                // Each search change goes to troca.buscar, and estado.vagas holds the list to
                // show.
                Campo("Buscar vaga", estado.busca, troca::buscar)
                // Tapping a space passes its id to escolher.
                estado.vagas.forEach { vaga ->
                    OpcaoDaLista(vaga.rotulo, false, vaga.tipo.sigla) { troca.escolher(vaga.id) }
                }
                // Shown when the current search leaves no spaces, while some compatible spaces
                // still exist.
                if (estado.vagas.isEmpty()) {
                    Text("Nenhuma vaga livre encontrada com esta busca.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = PmType.corpo)
                }
            }
        }
        estado.erro?.let { MensagemDeErro(it) }
    }
}

/** Conteúdo do painel do modo treinamento: situação, aviso, erro e o botão da ação. */
@Composable
private fun ColumnScope.ConteudoDoPainelDoTreinamento(
    treinamento: ModoTreinamentoViewModel,
    estado: State<EstadoDoTreinamento>,
) {
    // A single read of the state value; every line below uses this same snapshot.
    val e = estado.value
    TituloDeSecao("Modo treinamento")
    // The explanation depends only on ativo. The situation notice and the error are optional lines
    // below it.
    Text(
        text = if (e.ativo) "Ligado: nada do que for registrado entra em relatório, nota fiscal ou cobrança real."
               else "Desligado.",
        style = PmType.corpo,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    e.situacao.aviso?.let { AvisoNeutro(it) }
    e.erro?.let { MensagemDeErro(it) }
    // The label comes from the state, so the same button both turns the mode on and turns it off
    // through alternar.
    BotaoSecundario(
        texto = e.rotuloDaAcao,
        aoTocar = remember(treinamento) { treinamento::alternar },
    )
}

/**
 * Reads the open panel from a MutableState passed explicitly, rather than through a delegate.
 */
private fun estadiaAberta(aberto: MutableState<PainelDaEstadia?>): PainelDaEstadia? = aberto.value

/**
 * Writes the open panel; null means no panel is shown.
 */
private fun definirEstadiaAberta(aberto: MutableState<PainelDaEstadia?>, estadia: PainelDaEstadia?) {
    aberto.value = estadia
}

/** Fecha o painel aberto e avisa que os dados da estadia mudaram. */
private fun aoMudarOsDadosDaEstadia(acoes: AcoesDaEstadia, aberto: MutableState<PainelDaEstadia?>) {
    // Same order as fecharEReler: the panel is cleared first, then the re-read is requested.
    definirEstadiaAberta(aberto, null)
    acoes.aoMudarOsDados()
}

/** Fecha o painel aberto e passa a estadia para a vistoria. */
private fun aoAbrirVistoriaDaEstadia(
    aoAbrirVistoria: (EstadiaDaVistoria) -> Unit,
    aberto: MutableState<PainelDaEstadia?>,
    estadia: EstadiaDaVistoria,
) {
    // Same order as the VISTORIAS branch: the panel is cleared before the chosen vistoria is
    // passed on.
    definirEstadiaAberta(aberto, null)
    aoAbrirVistoria(estadia)
}

/**
 * Returns the current reprint state snapshot.
 */
private fun estadoDaReimpressao(estado: State<EstadoDaReimpressao>) = estado.value

/**
 * Reads the open flag of the ticket dialog.
 */
private fun ticketAberto(aberto: MutableState<Boolean>): Boolean = aberto.value

private fun definirTicketAberto(aberto: MutableState<Boolean>, valor: Boolean) {
    aberto.value = valor
}

/**
 * Returns the current receipt state snapshot.
 */
private fun estadoDoRecibo(estado: State<EstadoDoRecibo>) = estado.value

/**
 * Declared on ColumnScope so it composes straight into the sheet's Painel column.
 */
@Composable
internal fun ColumnScope.ConteudoDoPainelDoRecibo(
    recibo: ReciboViewModel
) {
    val estado by recibo.estado.collectAsState()

    // The first matching branch wins: loading shows only the spinner, then unavailability shows
    // only its notice, and only otherwise is the form drawn.
    when {
        estado.carregando -> CircularProgressIndicator()

        // estado is a delegated local, so estado.indisponivel can't be smart-cast after the check
        // and needs the elvis.
        estado.indisponivel != null -> AvisoNeutro(
            estado.indisponivel ?: ""
        )

        else -> {
            Text(
                "Recibo não fiscal do pagamento. Nome e CPF ou CNPJ do cliente são opcionais e " +
                    "ficam gravados na estadia.",
                style = PmType.corpo,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
                verticalAlignment = Alignment.Top
            ) {
                // Captured once so that both fields use the same value in this composition.
                val trabalhando = estado.trabalhando

                // The two fields share the row by weight. Each field is disabled unless the
                // receipt is editable and nothing is running, and each shows its own validation
                // error.
                Campo(
                    rotulo = "Nome",
                    valor = estado.cliente.nome,
                    habilitado = estado.editavel && !trabalhando,
                    erro = estado.erroDoNome,
                    aoMudar = recibo::editarNome,
                    modifier = Modifier.weight(1f)
                )
                Campo(
                    rotulo = "CPF ou CNPJ",
                    valor = estado.cliente.documento,
                    habilitado = estado.editavel && !trabalhando,
                    erro = estado.erroDoDocumento,
                    aoMudar = recibo::editarDocumento,
                    modifier = Modifier.weight(1f)
                )
            }

            // The customer notice and the form notice are independent, and either can show.
            estado.avisoDoCliente?.let { AvisoNeutro(it) }
            estado.avisoDoFormulario?.let { AvisoNeutro(it) }
            // Reuses the reprint result display, driven by the receipt state's own mensagem and
            // falhou.
            ResultadoDaReimpressao(
                mensagem = estado.mensagem,
                falhou = estado.falhou
            )

            // Printing is allowed only when podeImprimir is true, and shows as busy while
            // trabalhando is true.
            BotaoPrimario(
                texto = "Imprimir recibo",
                habilitado = estado.podeImprimir,
                ocupado = estado.trabalhando,
                modifier = Modifier.fillMaxWidth(),
                aoTocar = recibo::imprimir
            )
        }
    }
}
