/*
 * Builds the vehicle exit screen. TelaDeSaida collects SaidaViewModel's state and picks what to
 * draw from its step: search, calculating, charge, already paid, blocked or finished. A key
 * handler given to TelaDaUnidade turns key presses into calls on the exit and discount view
 * models. Two pieces of UI-only state live in TelaDeSaida, the open inspection and whether the
 * manual discount form is open, and inner composables change them through callbacks. Reprint,
 * receipt, reopen and inspection panels build their view models from factory lambdas that receive
 * a coroutine scope.
 */
package com.normetra.windows.ui

import androidx.compose.runtime.Composable
import com.normetra.operador.saida.emiteRecibo
import com.normetra.operador.navegacao.NavegacaoDoOperador
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.utf16CodePoint
import com.normetra.operador.desconto.DescontoDaSaidaViewModel
import com.normetra.operador.estadia.MudancaDaEstadiaViewModel
import com.normetra.operador.fila.PedidoDeRetiradaViewModel
import com.normetra.operador.impressao.ReimpressaoDoTicketViewModel
import com.normetra.operador.navegacao.Tela
import com.normetra.operador.recibo.ReciboViewModel
import com.normetra.operador.saida.EstadoDaSaidaDeVeiculo
import com.normetra.operador.saida.EtapaDaSaida
import com.normetra.operador.saida.SaidaViewModel
import com.normetra.operador.vistoria.EstadiaDaVistoria
import com.normetra.operador.vistoria.VistoriaViewModel
import com.normetra.tema.ComposicaoForaDaCobertura
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.normetra.tema.PmSpacing
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import com.normetra.tema.PmType
import com.normetra.ui.TecladoDePlacaNaTela
import com.normetra.operador.consulta.LeituraDoQR
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Checkbox
import com.normetra.operador.dinheiro.Reais
import com.normetra.tema.LocalPmStatus
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.RadioButton
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import com.normetra.tema.pmShapes
import com.normetra.ui.Bordas
import androidx.compose.material3.RadioButtonColors
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.ui.graphics.Color
import com.normetra.tema.LocalPmAcao
import com.normetra.operador.saida.DestinoDoCarro
import androidx.compose.runtime.rememberCoroutineScope
import com.normetra.operador.desconto.EstadoDoDesconto

private const val MEIOS_POR_LINHA = 2

/**
 * Root of the exit screen. It keeps only the open inspection and the manual-form flag itself;
 * every other value shown comes from the view models passed in.
 */
@ComposicaoForaDaCobertura
@Composable
fun TelaDeSaida(
    moldura: MolduraDaUnidade,
    tela: Tela.Saida,
    saida: SaidaViewModel,
    pedidoDeRetirada: PedidoDeRetiradaViewModel,
    desconto: DescontoDaSaidaViewModel,
    criarVistoria: (CoroutineScope, EstadiaDaVistoria) -> VistoriaViewModel,
    criarReimpressao: (CoroutineScope, String) -> ReimpressaoDoTicketViewModel,
    criarRecibo: (CoroutineScope, String) -> ReciboViewModel,
    criarMudanca: (CoroutineScope, String) -> MudancaDaEstadiaViewModel,
) {
    // Every state the view model emits recomposes the screen. estadiaDaEtapa is non-null only in
    // the Cobranca and JaPaga steps, and it keys the remembered inspection below, so moving to
    // another stay resets that inspection to null.
    val estado by saida.estado.collectAsState()
    // A estadia da etapa atual: a da cobrança ou a da saída já paga.
    val estadiaDaEtapa = (estado.etapa as? EtapaDaSaida.Cobranca)?.estadiaId
        ?: (estado.etapa as? EtapaDaSaida.JaPaga)?.estadiaId
    // A vistoria aberta nesta tela: vive neste estado por estadia,
    // para não vazar entre uma saída e a próxima.
    var vistoriaAberta by remember(estadiaDaEtapa) {
        mutableStateOf<EstadiaDaVistoria?>(null)
    }
    // An inspection opened on this screen takes precedence over the one the view model offers;
    // when none is open, estado.vistoriaDeSaida is used, and that may itself be null.
    val vistoriaDeSaida = vistoriaAberta ?: estado.vistoriaDeSaida
    val navegacao = moldura.navegacao
    // O desconto manual é montado e editado nesta tela.
    val estadoDoDesconto by desconto.estado.collectAsState()
    // O formulário passa a capturar teclas só enquanto o manual está aberto.
    var manualAberto by remember { mutableStateOf(false) }
    // descontos exists only in the Cobranca step, so manualLancado is null in every other step.
    val descontos = (estado.etapa as? EtapaDaSaida.Cobranca)?.descontos
    // Mudando o desconto manual lançado, ou voltando à busca, o formulário se recolhe.
    val manualLancado = descontos?.manual
    val buscando = estado.etapa is EtapaDaSaida.Busca
    // The effect runs on first composition and again whenever the launched manual discount changes
    // or the screen enters or leaves the search step, and each run closes the form. For example,
    // launching a manual discount changes descontos.manual and collapses the form.
    LaunchedEffect(manualLancado, buscando) { manualAberto = false }

    // TelaDaUnidade receives the title, whether refreshing is allowed, a key handler that returns
    // true when it consumed the key, and the body lambda.
    TelaDaUnidade(
        moldura, tela, "Saída",
        estado.permiteAtualizar,
        // Um teclado por cena: a vistoria aberta sobre esta tela fica com as teclas.
        { evento ->
            if (vistoriaAberta != null) {
                // Returning false leaves the key unhandled here, so an open inspection panel is
                // the only consumer of keys.
                false
            } else {
                // The discount form is passed only while manualAberto is true. Otherwise
                // Teclas.daSaida receives null, even when the discount state still holds a form.
                val formularioAberto =
                    estadoDoDesconto.formulario.takeIf { manualAberto }
                // Teclas.daSaida maps the current step, the key and its UTF-16 character, plus the
                // open form, to a ComandoDaSaida, or to null when the key means nothing here.
                val comando = Teclas.daSaida(
                    estado.etapa,
                    evento.key,
                    evento.utf16CodePoint.toChar(),
                    formularioAberto,
                )
                // Plate commands edit the search keypad, value commands edit the amount received,
                // and discount value commands edit the manual discount. Each goes through aplicar
                // with a target bundling the matching view-model methods. The confirm action for
                // the received amount goes through confirmarRecebimento, which reads the latest
                // value of saida.estado instead of the value captured when this lambda was built.
                when (comando) {
                    is ComandoDaSaida.Placa -> aplicar(
                        comando.comando,
                        AlvoDaPlaca(
                            saida::teclar, saida::apagar, saida::limpar,
                            {
                                // Opens the stay only when the search found exactly one stay;
                                // with none or several, the key does nothing.
                                estado.encontradas.singleOrNull()?.let {
                                    saida.escolher(it.estadiaId)
                                }
                            },
                            {},
                        ),
                    )
                    is ComandoDaSaida.Valor -> aplicar(
                        comando.comando,
                        AlvoDoValor(
                            saida::teclarRecebido, saida::apagarRecebido,
                            { confirmarRecebimento(saida, saida.estado) },
                        ),
                    )
                    is ComandoDaSaida.ValorDoDesconto -> aplicar(
                        comando.comando,
                        AlvoDoValor(
                            desconto::teclarValor, desconto::apagarValor,
                            desconto::lancarManual,
                        ),
                    )
                    // These two commands carry no payload and call the view model directly.
                    ComandoDaSaida.LiberarPaga -> saida.liberarPaga()
                    ComandoDaSaida.VoltarABusca -> saida.voltarABusca()
                    null -> Unit
                }
                // Any non-null command counts as consumed, including one whose action does
                // nothing, such as Enter with zero or several plate matches.
                comando != null
            }
        },
    ) {
        // The body receives the state plus two callbacks that write the local states back, so
        // toggles made deep in the charge or inspection panels change manualAberto and
        // vistoriaAberta here.
        conteudoDaSaida(
            navegacao = navegacao,
            saida = saida,
            moldura = moldura,
            estadiaDaEtapa = estadiaDaEtapa,
            vistoriaDeSaida = vistoriaDeSaida,
            estado = estado,
            desconto = desconto,
            manualAberto = manualAberto,
            pedidoDeRetirada = pedidoDeRetirada,
            criarMudanca = criarMudanca,
            criarReimpressao = criarReimpressao,
            criarRecibo = criarRecibo,
            vistoriaAberta = vistoriaAberta,
            criarVistoria = criarVistoria,
            aoAlterarManual = { aberto -> manualAberto = aberto },
            aoAlterarVistoria = { aberta -> vistoriaAberta = aberta },
        )
    }
}


// Aviso da liberacao; mostra o botao do caixa apenas quando ha acao disponivel.
@ComposicaoForaDaCobertura
@Composable
fun AvisoDaLiberacao(
  estado: EstadoDaSaidaDeVeiculo,
  aoAbrirCaixa: () -> Unit,
) {
  // With no warning text the function returns before drawing anything, so a cashier action is
  // never shown without its warning.
  val aviso = estado.liberacao.aviso ?: return
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    AvisoNeutro(
      texto = aviso,
      modifier = Modifier.weight(1f),
    )
    // The button appears only when acaoDoCaixa is set. Weights of 1 and 0.5 split the row so the
    // warning gets about two thirds and the button one third, less spacing.
    estado.liberacao.acaoDoCaixa?.let { acao ->
      BotaoPrimario(
        texto = acao,
        aoTocar = aoAbrirCaixa,
        modifier = Modifier.weight(.5f),
      )
    }
  }
}

// ===================================================================
// Busca: teclado da placa + leitura de QR + veículos no pátio
// ===================================================================

/**
 * Estado de BUSCA. A saída começa pela placa; o QR do ticket é um atalho
 * ao lado do teclado.
 */
@ComposicaoForaDaCobertura
@Composable
private fun Busca(etapa: EtapaDaSaida.Busca, estado: EstadoDaSaidaDeVeiculo, saida: SaidaViewModel, aoAbrirEstadia: (String) -> Unit) {
    // O teclado fica aberto quando o operador o pede ou quando já há
    // caracteres digitados; ocultá-lo limpa a busca.
    var pediuOTeclado by remember { mutableStateOf(false) }
    // tecladoAberto is derived rather than stored. pediuOTeclado covers an explicit request, and
    // any non-null slot in the plate keypad keeps the keypad open even when that flag is false,
    // for example after characters arrive through the physical-key plate commands.
    val tecladoAberto = pediuOTeclado || etapa.teclado.caracteres.any { it != null }

    Text("Digite a placa; com um só veículo encontrado, Enter abre a estadia.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = PmType.corpoSm)

    // Modos lado a lado: teclado da placa e leitura do QR do ticket.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(PmSpacing.s4)) {
        // Tapping while open first clears the search with saida.limpar() and then stores false;
        // tapping while closed stores true. The keypad disappears once the cleared state has no
        // characters left.
        BotaoSecundario(
            if (tecladoAberto) "Ocultar teclado" else "Digitar manualmente a placa",
            aoTocar = { if (tecladoAberto) saida.limpar(); pediuOTeclado = !tecladoAberto },
            icone = Icones.teclado,
            modifier = Modifier.weight(1f),
        )
        // lerQR only asks the view model to start a reading. The dialog at the end of this
        // function appears once estado.leitura becomes non-null.
        BotaoSecundario("Ler QR do ticket", aoTocar = saida::lerQR, icone = Icones.qr, modifier = Modifier.weight(1f))
    }

    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    // Keypad and list share the row with equal weights; with the keypad hidden, the list column
    // takes the whole width.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(PmSpacing.s6), verticalAlignment = Alignment.Top) {
        // Painel do teclado de placa, visível enquanto o teclado está aberto.
        if (tecladoAberto) {
            Column(Modifier.weight(1f)) {
                // The on-screen keypad calls the same view-model methods as the physical plate
                // keys, so both kinds of input edit one shared plate state.
                TecladoDePlacaNaTela(etapa.teclado, saida::teclar, saida::apagar, saida::limpar, saida::irPara, true)
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(PmSpacing.s2)) {
            TituloDeSecao("No pátio")
            // The empty message depends only on estado.encontradas, not on whether anything has
            // been typed.
            if (estado.encontradas.isEmpty()) {
                Text("Nenhum veículo no pátio com essa placa.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = PmType.corpo)
            }
            estado.encontradas.forEach { item ->
                LinhaDeLista(aoTocar = { aoAbrirEstadia(item.estadiaId) }) {
                    PlacaComSelo(placa = item.placa, mensalista = item.mensalista)
                    Text(item.entrada, Modifier.weight(1f), style = tabular(PmType.corpo))
                    Text(item.ticket, style = PmType.codigo)
                }
            }
        }
    }
    // The QR dialog is composed while the view model holds a reading; closing it goes through
    // saida.fecharLeitura, which clears that reading on the view model's side.
    estado.leitura?.let { leitura -> LeituraDoQRDaSaida(leitura, saida) }
}

// Composable that reads the ticket QR code on the exit screen and wires it to the exit view model.
// Members used here from other files of this package:
//   DialogoDaLeituraDoQR(titulo: String, instrucao: String, chave: Any, conferindo: Boolean, motivo: String?,
//       permissaoVerificada: (Boolean) -> Unit, qrLido: (String?) -> Unit, fechar: () -> Unit, aviso: String?)
// Members used here from other classes:
//   LeituraDoQR.conferindo: Boolean
//   LeituraDoQR.motivo: String
//   LeituraDoQR.aviso: String?
//   SaidaViewModel.permissaoVerificada(permitido: Boolean)
//   SaidaViewModel.qrLido(codigo: String)
//   SaidaViewModel.fecharLeitura()

@ComposicaoForaDaCobertura
@Composable
fun LeituraDoQRDaSaida(leitura: LeituraDoQR, saida: SaidaViewModel) = DialogoDaLeituraDoQR(
    titulo = "Ler o QR do ticket",
    instrucao = "Leia o QR do ticket com o leitor (ou cole o conteúdo) e tecle Enter. O QR que confere abre a cobrança da estadia.",
    chave = Unit,
    conferindo = leitura.conferindo,
    motivo = leitura.motivo,
    permissaoVerificada = saida::permissaoVerificada,
    qrLido = saida::qrLido,
    fechar = saida::fecharLeitura,
    aviso = leitura.aviso,
)

/** Dados do veículo + o resumo da cobrança + a seleção de pagamento. */
@ComposicaoForaDaCobertura
@Composable
fun Cobranca(
    etapa: EtapaDaSaida.Cobranca,
    saida: SaidaViewModel,
    /** Conteúdo dos descontos, exibido ao fim da coluna da esquerda. */
    descontos: @Composable () -> Unit,
    /** Conteúdo do pedido de retirada, exibido logo após o botão principal. */
    pedirRetirada: @Composable () -> Unit,
) {
    // Two equal-weight columns. The left one shows the vehicle, warnings, times, breakdown,
    // lost-ticket option and the injected discounts; the right one holds payment, car location,
    // errors and actions.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s6),
    ) {
        // Coluna da esquerda — o carro e o que ele deve.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(PmSpacing.s4),
        ) {
            Cabecalho(etapa.placa, etapa.numeroTicket, etapa.mensalista)
            etapa.avisoDoTicket?.let { AvisoDeAlerta(it) }
            // Each extra record produces its own alert, so there may be none or several.
            etapa.outrosRegistros.forEach { AvisoDeAlerta(it) }
            etapa.avisoDaReabertura?.let { AvisoDeAlerta(it) }
            if (etapa.treinamento) {
                // Training colors come from the nearest LocalPmStatus, so the pill follows the
                // theme that provides it.
                val status = LocalPmStatus.current
                PilulaDeStatus(
                    "Estadia de treinamento",
                    status.statusTreinamentoContainer,
                    status.statusTreinamentoOnContainer,
                )
            }

            Row(horizontalArrangement = Arrangement.spacedBy(PmSpacing.s6)) {
                Dado("Entrada", etapa.entrada)
                Dado("Saída", etapa.saida)
                Dado("Permanência", etapa.permanencia)
            }

            Detalhamento(etapa)

            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = etapa.ticketPerdido,
                    onCheckedChange = remember(saida) { saida::marcarTicketPerdido },
                    enabled = !etapa.gravando,
                    modifier = Modifier.focusProperties { canFocus = false },
                )
                Text(
                    "Cliente perdeu o ticket (cobra a penalidade da tabela)",
                    style = PmType.corpo,
                )
            }

            descontos()
        }

        // Coluna da direita — o pagamento.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(PmSpacing.s3),
        ) {
            // With a total of zero or less, the whole payment section is skipped; location, errors
            // and the action buttons are still drawn.
            if (etapa.total > 0L) {
                FormaDePagamento(etapa, saida)

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = etapa.misto,
                        onCheckedChange = remember(saida) { saida::usarMisto },
                        enabled = !etapa.gravando,
                        modifier = Modifier.focusProperties { canFocus = false },
                    )
                    Text(
                        "Pagamento misto: o cliente paga em mais de uma forma",
                        style = PmType.corpo,
                    )
                }

                // Mixed payment takes precedence: while misto is set, the single cash amount, the
                // suggestions and Troco are not drawn, even if emDinheiro is true.
                if (etapa.misto) {
                    PartesDoPagamento(etapa, saida)
                } else if (etapa.emDinheiro) {
                    TituloDeSecao("Recebido em dinheiro")
                    // The amount shown is recebido.centavos, the same value that the on-screen
                    // keypad and the value key commands edit.
                    ValorEmReais(etapa.recebido.centavos, PmType.valorGrande)
                    Text(
                        "Digite o valor no teclado; Backspace apaga.",
                        style = PmType.corpoSm,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2),
                        verticalArrangement = Arrangement.spacedBy(PmSpacing.s2),
                    ) {
                        // remember(saida, valor) gives each suggestion button a callback bound to
                        // its own amount, rebuilt only when that amount or the view model changes.
                        etapa.sugestoes.forEach { valor ->
                            BotaoSecundario(
                                texto = Reais.formatar(valor),
                                aoTocar = remember(saida, valor) { { saida.usarSugestao(valor) } },
                                habilitado = !etapa.gravando,
                            )
                        }
                    }
                    TecladoDeValor(
                        aoTeclar = remember(saida) { saida::teclarRecebido },
                        aoApagar = remember(saida) { saida::apagarRecebido },
                        habilitado = !etapa.gravando,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Below the keypad, Troco shows the change or the amount still missing for
                    // this cash payment.
                    Troco(etapa)
                }
            }

            // The location chooser appears only when the step offers at least one destination.
            if (etapa.destinos.isNotEmpty()) {
                OndeEstaOCarro(etapa, saida)
            }

            etapa.erro?.let { MensagemDeErro(it) }

            // The button is always enabled and shows busy while gravando. Tapping always calls
            // receber. Enter goes through confirmarRecebimento instead, which adds a part when the
            // payment is mixed and a value is being typed.
            BotaoPrimario(
                texto = "${etapa.rotuloDaAcao} (Enter)",
                aoTocar = remember(saida) { saida::receber },
                ocupado = etapa.gravando,
                habilitado = true,
            )
            // The pickup request sits between the main action and the way back, disabled by the
            // caller while gravando.
            pedirRetirada()
            BotaoTerciario(
                "Voltar à busca (Esc)",
                aoTocar = remember(saida) { saida::voltarABusca },
                habilitado = !etapa.gravando,
            )
        }
    }
}

// Header of the exit screen: the plate with its monthly-customer badge, next to the ticket code.
@ComposicaoForaDaCobertura
@Composable
private fun Cabecalho(placa: String?, ticket: String, mensalista: Boolean) {
    // Shared by the charge and already-paid steps. placa may be null and goes to PlacaComSelo as
    // it is.
    Row(
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s4),
        verticalAlignment = Alignment.CenterVertically
    ) {
        PlacaComSelo(placa = placa, mensalista = mensalista)
        Column {
            Rotulo("Ticket")
            Text(ticket, style = PmType.codigo)
        }
    }
}

// A label with its value below it, in semibold tabular figures.
@ComposicaoForaDaCobertura
@Composable
private fun Dado(rotulo: String, valor: String) {
    // Used for the three stay times in the charge and for the payment method in the finished
    // summary.
    Column {
        Rotulo(rotulo)
        Text(valor, style = tabular(PmType.corpo), fontWeight = FontWeight.SemiBold)
    }
}

// Draws the charge breakdown section of the exit screen.
@ComposicaoForaDaCobertura
@Composable
private fun ColumnScope.Detalhamento(etapa: EtapaDaSaida.Cobranca) {
    Painel {
        Rotulo("Detalhamento")
        // Each charge line is drawn as a description with its value, in the order the step lists
        // them.
        etapa.linhas.forEach { linha -> LinhaDeValor(linha.descricao, linha.valor) }
        etapa.avisoDoMensalista?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = PmType.corpoSm, fontWeight = FontWeight.Medium)
        }
        // The note follows etapa.ticketPerdido, so it appears once the state reflects the
        // checkbox. The amount itself comes already computed in the step's lines and total.
        if (etapa.ticketPerdido) {
            Text(
                "Com a penalidade de ticket perdido da tabela.",
                color = LocalPmStatus.current.statusAlertaText,
                style = PmType.corpoSm,
                fontWeight = FontWeight.Medium,
            )
        }
        etapa.avisoDaTabela?.let {
            Text(it, color = LocalPmStatus.current.statusAlertaText, style = PmType.corpoSm, fontWeight = FontWeight.Medium)
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // Reopening lines are drawn below the divider, right above the total, apart from the
        // regular charge lines.
        etapa.linhasDaReabertura.forEach { linha -> LinhaDeValor(linha.descricao, linha.valor) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The label takes the free width through weight(1f), pushing the total amount to the
            // right edge.
            Text(etapa.rotuloDoTotal, style = PmType.titulo3, modifier = Modifier.weight(1f))
            ValorEmReais(etapa.total, PmType.valorGrande)
        }
    }
}

// Shows the change owed on a charge, or a "Falta" label with the amount
// still missing when no change is known.

@ComposicaoForaDaCobertura
@Composable
private fun Troco(etapa: EtapaDaSaida.Cobranca) {
    // A null troco means no change is known yet; the row then shows what is still missing.
    val troco = etapa.troco
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = if (troco == null) "Falta" else "Troco",
            modifier = Modifier.weight(1f),
            style = PmType.titulo3,
        )
        // Example: total 2500 centavos, 1000 received and troco null shows "Falta" with 1500 in
        // the muted color; troco 500 shows "Troco" with 500 in the success color.
        ValorEmReais(
            centavos = troco ?: (etapa.total - etapa.recebido.centavos),
            estilo = PmType.valor,
            cor = when {
                // When no change is known yet, we show the amount missing.
                troco == null -> MaterialTheme.colorScheme.onSurfaceVariant
                else -> LocalPmStatus.current.statusSucessoText
            },
        )
    }
}

// Payment-method selector: one selectable option per payment method,
// laid out at most two per row.
@ComposicaoForaDaCobertura
@Composable
private fun FormaDePagamento(
    etapa: EtapaDaSaida.Cobranca,
    saida: SaidaViewModel,
) {
    // selectableGroup marks the column as one radio group for accessibility, and each option
    // declares Role.RadioButton.
    Column(
        Modifier.selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(PmSpacing.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        TituloDeSecao("Forma de recebimento")
        // The row limit of two wraps options in pairs, so five methods give rows of 2, 2 and 1.
        // weight(1f) on each item makes the items of a row share its width.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2),
            verticalArrangement = Arrangement.spacedBy(PmSpacing.s2),
            maxItemsInEachRow = 2,
        ) {
            etapa.meios.forEach { meio ->
                val escolhida = meio == etapa.meio
                // clip comes before background and selectable so the fill and the ripple follow
                // the rounded shape. padding comes last, inside the clickable area, so the whole
                // option including its margins responds to a tap.
                val itemDoMeio = Modifier
                    .weight(1f)
                    .heightIn(min = PmSpacing.touchMin)
                    .clip(pmShapes.medium)
                    .background(
                        if (escolhida) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.surface
                    )
                    .border(
                        width = if (escolhida) Bordas.forte else Bordas.fina,
                        color = if (escolhida) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.outline,
                        shape = pmShapes.medium,
                    )
                    // A clicked option doesn't keep the keyboard focus: Enter adds the part / releases, not picks it again.
                    .focusProperties { canFocus = false }
                    .selectable(
                        selected = escolhida,
                        enabled = !etapa.gravando,
                        role = Role.RadioButton,
                        onClick = { saida.escolherMeio(meio) },
                    )
                    .padding(horizontal = PmSpacing.s4)

                Row(
                    itemDoMeio,
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
                ) {
                    // The radio is only an indicator: with onClick null, taps go to the option's
                    // selectable modifier.
                    RadioButton(
                        selected = escolhida,
                        onClick = null,
                        enabled = !etapa.gravando,
                        colors = coresDoRadioNoItemAtivo(),
                    )

                    // The text color pairs with the option's background so the chosen option stays
                    // readable on its filled background.
                    Text(
                        text = meio.rotulo,
                        color = textoDaOpcao(escolhida),
                        style = PmType.corpo,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}

/**
 * Shared by the payment and location options, so the selected dot has the same color in both
 * choosers.
 */
@ComposicaoForaDaCobertura
@Composable
private fun coresDoRadioNoItemAtivo(): RadioButtonColors {
    // Selected color comes from the nearest provided LocalPmAcao; unselected colors keep the
    // Material defaults.
    val acao = LocalPmAcao.current
    return RadioButtonDefaults.colors(
        selectedColor = acao.sobreItemAtivo
    )
}

/**
 * Pairs each background used above with its content color: onPrimaryContainer over the chosen
 * option's primaryContainer fill, onSurface over surface for the rest.
 */
@ComposicaoForaDaCobertura
@Composable
private fun textoDaOpcao(escolhida: Boolean): Color {
    return if (escolhida) {
        MaterialTheme.colorScheme.onPrimaryContainer
    } else {
        MaterialTheme.colorScheme.onSurface
    }
}

// Lists the payment parts with their removal buttons, the amount still owed,
// the keypad for typed amounts and, when nothing is typed, the change given.
@ComposicaoForaDaCobertura
@Composable
private fun PartesDoPagamento(
    etapa: EtapaDaSaida.Cobranca,
    saida: SaidaViewModel,
) {
    // Removal works by index. remember(saida, indice) keys each callback to its row position, so
    // after part 0 is removed the former part 1 gets a callback for index 0.
    etapa.partes.forEachIndexed { indice, parte ->
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2),
        ) {
            Column(Modifier.weight(1f)) {
                LinhaDeValor(parte.meio.rotulo, parte.valor)
                // A part shows its own change line only when that change is positive.
                if (parte.troco > 0L) LinhaDeValor("Troco", parte.troco)
            }
            BotaoTerciario(
                texto = "Remover",
                habilitado = !etapa.gravando,
                aoTocar = remember(saida, indice) { { saida.removerParte(indice) } },
            )
        }
    }
    // "Falta" stays highlighted while anything is owed and disappears once the parts cover the
    // total.
    if (etapa.restante > 0L) LinhaDeValor("Falta", etapa.restante, destaque = true)

    // digitaValor chooses between typing another part and showing the final change. While typing,
    // the title names a cash part differently from any other method.
    if (etapa.digitaValor) {
        TituloDeSecao(
            if (etapa.emDinheiro) "Recebido em dinheiro" else "Valor desta parte",
        )
        ValorEmReais(
            centavos = etapa.recebido.centavos,
            estilo = PmType.valorGrande,
        )
        Text(
            "Digite o valor no teclado; Enter adiciona a parte; Backspace apaga.",
            style = PmType.corpoSm,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // usarORestante fills the typed value with what is still owed, so the next part can close
        // the payment.
        BotaoSecundario(
            texto = "Usar o que falta",
            habilitado = !etapa.gravando,
            aoTocar = remember(saida) { saida::usarORestante },
        )
        TecladoDeValor(
            aoTeclar = remember(saida) { saida::teclarRecebido },
            aoApagar = remember(saida) { saida::apagarRecebido },
            modifier = Modifier.fillMaxWidth(),
            habilitado = !etapa.gravando,
        )
        // The button calls adicionarParte, the same method Enter reaches through
        // confirmarRecebimento in this state.
        BotaoSecundario(
            texto = "Adicionar parte (Enter)",
            habilitado = !etapa.gravando,
            aoTocar = remember(saida) { saida::adicionarParte },
            modifier = Modifier.fillMaxWidth(),
        )
    } else {
        // With no value being typed, only a positive total change is shown; a null or zero change
        // draws nothing.
        etapa.troco?.takeIf { it > 0L }?.let { troco ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Troco", style = PmType.titulo3, modifier = Modifier.weight(1f))
                ValorEmReais(
                    centavos = troco,
                    estilo = PmType.valorGrande,
                    cor = LocalPmStatus.current.statusSucessoText,
                )
            }
        }
    }
}

// Draws the list of options for where the car is parked.
@ComposicaoForaDaCobertura
@Composable
private fun OndeEstaOCarro(
    etapa: EtapaDaSaida.Cobranca,
    saida: SaidaViewModel,
) {
    // Same look and behavior as the payment chooser, but one full-width option per line. The
    // chosen destination is found by equality with etapa.destino and set through escolherDestino.
    Column(
        modifier             = Modifier.selectableGroup(),
        verticalArrangement  = Arrangement.spacedBy(PmSpacing.s2),
    ) {
        TituloDeSecao("Onde está o carro?")
        etapa.destinos.forEach { destino ->
            val escolhido = destino == etapa.destino
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = PmSpacing.touchMin)
                    .clip(pmShapes.medium)
                    .background(
                        if (escolhido) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.surface,
                    )
                    .border(
                        width = if (escolhido) Bordas.forte else Bordas.fina,
                        color = if (escolhido) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.outline,
                        shape = pmShapes.medium,
                    )
                    .focusProperties { canFocus = false }
                    .selectable(
                        selected = escolhido,
                        onClick  = { saida.escolherDestino(destino) },
                        enabled  = !etapa.gravando,
                        role     = Role.RadioButton,
                    )
                    .padding(horizontal = PmSpacing.s4),
                verticalAlignment   = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
            ) {
                // `onClick = null` deixa o `selectable` do Row receber o toque,
                // então a área inteira da opção funciona como alvo de clique.
                RadioButton(
                    selected = escolhido,
                    onClick  = null,
                    enabled  = !etapa.gravando,
                    colors   = coresDoRadioNoItemAtivo(),
                )
                // The text color follows textoDaOpcao, like the payment options, to match the
                // filled background.
                Text(
                    text       = destino.rotulo,
                    style      = PmType.corpo,
                    color      = textoDaOpcao(escolhido),
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

// Exit step for a stay that was already paid: header, warnings, errors and the release/back buttons.
@Composable
@ComposicaoForaDaCobertura
fun JaPaga(etapa: EtapaDaSaida.JaPaga, saida: SaidaViewModel) {
    // The paid step reuses the charge header, and its ticket and extra-record alerts, without any
    // amounts.
    Cabecalho(etapa.placa, etapa.numeroTicket, etapa.mensalista)
    etapa.avisoDoTicket?.let { AvisoDeAlerta(it) }
    etapa.outrosRegistros.forEach { AvisoDeAlerta(it) }
    // let returns Unit from the composable call, which is never null, so Confirmacao runs only
    // when avisoDoMensalista is null. Exactly one of the two messages is shown.
    etapa.avisoDoMensalista?.let { AvisoDoMensalistaSemCobranca(it) }
        ?: Confirmacao(
            "Estadia já paga. Entregue pela fila de retirada ou libere a saída aqui, sem nova cobrança.",
        )
    etapa.erro?.let { MensagemDeErro(it) }
    // The button calls liberarPaga, the same method the LiberarPaga key command calls.
    BotaoPrimario(
        texto = "Liberar saída (Enter)",
        aoTocar = remember(saida) { { saida.liberarPaga() } },
        ocupado = etapa.gravando,
    )
    // Disabled while gravando, so the operator stays on the step while the release is being saved.
    BotaoTerciario(
        texto = "Voltar à busca",
        aoTocar = remember(saida) { { saida.voltarABusca() } },
        habilitado = !etapa.gravando,
    )
}

/**
 * Shows a "reopen" button that turns into the change panel of the finished stay.
 */
@ComposicaoForaDaCobertura
@Composable
private fun Reabertura(
    estadiaId: String,
    criarMudanca: (CoroutineScope, String) -> MudancaDaEstadiaViewModel,
) {
    // O botão dá lugar ao painel da mudança; recolher o painel volta ao botão.
    var reabrindo by remember(estadiaId) { mutableStateOf(false) }
    // reabrindo is remembered per estadiaId, so a different stay starts back at the button.
    if (!reabrindo) {
        BotaoTerciario(
            texto = "Reabrir estadia",
            aoTocar = { reabrindo = true },
        )
        // Returning here keeps the scope and the view model from being created until the operator
        // asks to reopen.
        return
    }

    val escopo = rememberCoroutineScope()
    // The view model lives only while the panel is shown. Closing sets reabrindo to false, this
    // branch leaves composition, the remembered model is dropped and the scope from
    // rememberCoroutineScope is cancelled; reopening builds a fresh one.
    val mudanca = remember(estadiaId) { criarMudanca(escopo, estadiaId) }

    PainelDaMudanca(
        mudanca = mudanca,
        aoFechar = { reabrindo = false },
    )
}

/**
 * "Pedir retirada": manda o pedido da estadia para a fila de retirada. Só aparece quando o estado
 * do pedido o permite; a mensagem do estado, se houver, aparece abaixo do botão.
 */
@ComposicaoForaDaCobertura
@Composable
fun PedirRetirada(
    pedido: PedidoDeRetiradaViewModel,
    estadiaId: String,
    habilitado: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val estado by pedido.estado.collectAsState()
    // Returning before remember means nothing at all is drawn while the pickup request is not
    // permitted.
    if (!estado.permitido) return
    // Callback estável entre recomposições.
    val acao = remember(pedido, estadiaId) { { pedido.pedir(estadiaId) } }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(PmSpacing.s2)) {
        // The button is disabled when the caller disables it or while estado.enviando is true.
        BotaoSecundario(
            texto = "Pedir retirada",
            aoTocar = acao,
            habilitado = habilitado && !estado.enviando,
            modifier = Modifier.fillMaxWidth(),
        )
        // The status message from the pickup view model, when there is one, appears under the
        // button.
        estado.mensagem?.let {
            Text(it, style = PmType.corpoSm, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Confirm action for the received amount, used by the key handler.
 */
private fun confirmarRecebimento(
    acaoSaida: SaidaViewModel,
    estadoSaida: kotlinx.coroutines.flow.StateFlow<EstadoDaSaidaDeVeiculo>,
) {
    // Reads estadoSaida.value when called, so the choice uses the current step even if the calling
    // lambda was built during an older composition.
    val etapaAtual = estadoSaida.value.etapa
    // Cobrança mista com valor digitado recebe uma parte por vez; os demais casos recebem o total.
    if (etapaAtual is EtapaDaSaida.Cobranca && etapaAtual.misto && etapaAtual.digitaValor) {
        acaoSaida.adicionarParte()
    } else {
        acaoSaida.receber()
    }
}

private fun alternarVistoria(
    estadia: EstadiaDaVistoria,
    vistoriaAberta: androidx.compose.runtime.MutableState<EstadiaDaVistoria?>,
    aberta: Boolean,
) {
    // Um painel de vistoria por vez: abrir outro fecha o que estava aberto.
    vistoriaAberta.value = estadia.takeIf { aberta }
}
private fun estadoDaSaida(estadoSaida: androidx.compose.runtime.State<EstadoDaSaidaDeVeiculo>): EstadoDaSaidaDeVeiculo = estadoSaida.value
private fun vistoriaAberta(vistoriaAberta: androidx.compose.runtime.MutableState<EstadiaDaVistoria?>): EstadiaDaVistoria? = vistoriaAberta.value
private fun setVistoriaAberta(vistoriaAberta: androidx.compose.runtime.MutableState<EstadiaDaVistoria?>, value: EstadiaDaVistoria?) { vistoriaAberta.value = value }
private fun estadoDoDesconto(estadoDesconto: androidx.compose.runtime.State<EstadoDoDesconto>): EstadoDoDesconto = estadoDesconto.value
private fun manualAberto(manualAberto: androidx.compose.runtime.MutableState<Boolean>): Boolean = manualAberto.value
private fun setManualAberto(manualAberto: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { manualAberto.value = value }

/** O corpo da tela de saída: o aviso da liberação, a etapa da saída e as ações da estadia. */
@ComposicaoForaDaCobertura
@Composable
private fun ColumnScope.conteudoDaSaida(
    navegacao: NavegacaoDoOperador,
    saida: SaidaViewModel,
    moldura: MolduraDaUnidade,
    estadiaDaEtapa: String?,
    vistoriaDeSaida: EstadiaDaVistoria?,
    estado: EstadoDaSaidaDeVeiculo,
    desconto: DescontoDaSaidaViewModel,
    manualAberto: Boolean,
    pedidoDeRetirada: PedidoDeRetiradaViewModel,
    criarMudanca: (CoroutineScope, String) -> MudancaDaEstadiaViewModel,
    criarReimpressao: (CoroutineScope, String) -> ReimpressaoDoTicketViewModel,
    criarRecibo: (CoroutineScope, String) -> ReciboViewModel,
    vistoriaAberta: EstadiaDaVistoria?,
    criarVistoria: (CoroutineScope, EstadiaDaVistoria) -> VistoriaViewModel,
    aoAlterarManual: (Boolean) -> Unit,
    aoAlterarVistoria: (EstadiaDaVistoria?) -> Unit,
) {
    val etapa = estado.etapa

    // The release warning appears above every step except Concluida.
    if (etapa !is EtapaDaSaida.Concluida) {
      // The cashier opens with the value saida.retomada() returns at tap time.
      AvisoDaLiberacao(estado) { navegacao.abrirCaixaParaSaida(saida.retomada()) }
    }
    when (etapa) {
        is EtapaDaSaida.Busca -> Busca(etapa, estado, saida, saida::escolher)

        // Calculando is matched by equality, without is, so it is a single object rather than a
        // class with data.
        EtapaDaSaida.Calculando -> Row(
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator()
            Text("Calculando o valor\u2026", style = PmType.corpo)
        }
        is EtapaDaSaida.Cobranca -> Cobranca(
            etapa, saida,
            descontos = {
                DescontosDaCobranca(
                    etapa, desconto, manualAberto,
                    aoAbrirManual = aoAlterarManual,
                )
            },
            pedirRetirada = {
                PedirRetirada(pedidoDeRetirada, etapa.estadiaId, habilitado = !etapa.gravando)
            },
        )

        is EtapaDaSaida.JaPaga -> JaPaga(etapa, saida)
        is EtapaDaSaida.Impedida -> {
            // naoReceba picks the stronger "do not receive" warning over the neutral one; both
            // show the step's message.
            if (etapa.naoReceba) AvisoParaNaoReceber(etapa.mensagem) else AvisoNeutro(etapa.mensagem)
            BotaoSecundario("Voltar à busca", saida::voltarABusca)
        }

        is EtapaDaSaida.Concluida -> {
            Concluida(etapa, saida, navegacao::voltarAoInicio)
            // After a finished exit, the reopen option appears only when retomada() still holds a
            // stay id.
            saida.retomada().estadiaId?.let { Reabertura(it, criarMudanca) }
        }
    }
    // Example: in Cobranca or JaPaga, the step's own stay id is used; in Concluida, estadiaDaEtapa
    // is null and retomada's id is used; in Busca, Calculando and Impedida there is no stay, so
    // reprint and receipt are hidden.
    val estadiaDoTicket = estadiaDaEtapa
        ?: saida.retomada().estadiaId.takeIf { etapa is EtapaDaSaida.Concluida }
    // Only the charge and already-paid steps save anything here; while they do, reprint and
    // receipt are disabled.
    val gravando = when (etapa) {
        is EtapaDaSaida.Cobranca -> etapa.gravando
        is EtapaDaSaida.JaPaga -> etapa.gravando
        else -> false
    }
    estadiaDoTicket?.let { ReimprimirTicket(it, criarReimpressao, habilitado = !gravando) }
    // The receipt needs both the step's emiteRecibo flag and a known stay.
    if (etapa.emiteRecibo) {
        estadiaDoTicket?.let { ImprimirRecibo(it, criarRecibo, habilitado = !gravando) }
    }
    // vistoriaDeSaida is the merged value from TelaDeSaida, the open panel first and then the
    // offer. aoAbrir stores the offered stay when opened and null when closed, and closing gives
    // keys back to this screen's handler.
    if (vistoriaDeSaida != null) {
        VistoriaOferecida(
            "Fazer vistoria de saída",
            estadia = vistoriaDeSaida,
            aberta = vistoriaAberta != null,
            aoAbrir = { aberta -> aoAlterarVistoria(if (aberta) vistoriaDeSaida else null) },
            criarVistoria = criarVistoria,
        )
    }
}

/**
 * Saída concluída: o que foi cobrado e recebido, os recados da entrega e da retirada e o envio
 * ao servidor. Enter, como o botão principal, volta à busca para a próxima saída.
 */
@ComposicaoForaDaCobertura
@Composable
private fun Concluida(etapa: EtapaDaSaida.Concluida, saida: SaidaViewModel, aoVoltar: () -> Unit) {
    Confirmacao(etapa.titulo)
    // In the summary the plate is always drawn without the monthly-customer badge.
    PlacaComSelo(placa = etapa.placa, mensalista = false)
    Painel {
        LinhaDeValor("Total", etapa.total, destaque = true)
        // A mixed payment lists each part with its method; a single method shows as a labeled
        // value below.
        etapa.partes.forEach { parte -> LinhaDeValor(parte.meio.rotulo, parte.valor) }
        etapa.meio?.let { meio -> Dado("Forma de recebimento", meio.rotulo) }
        etapa.recebido?.let { LinhaDeValor("Recebido", it) }
        // Change appears only when positive, highlighted like the total.
        if (etapa.troco > 0L) LinhaDeValor("Troco", etapa.troco, destaque = true)
    }
    etapa.entrega?.let { AvisoNeutro(it) }
    etapa.retirada?.let { AvisoNeutro(it) }
    etapa.textoDaReabertura?.let { AvisoNeutro(it) }
    // The text about sending the exit comes from the step and is drawn in the muted small style.
    Text(etapa.textoDoEnvio, color = MaterialTheme.colorScheme.onSurfaceVariant, style = PmType.corpoSm)
    BotaoPrimario("Nova saída (Enter)", saida::voltarABusca)
    // Here aoVoltar is navegacao.voltarAoInicio, passed by conteudoDaSaida.
    BotaoTerciario("Voltar", aoVoltar)
}
