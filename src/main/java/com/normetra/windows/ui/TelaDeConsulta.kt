/*
 * Renders the unit's query screen. The operator can type a plate on the on-screen or physical
 * keypad, type a ticket number, or read a ticket QR. TelaDeConsulta collects ConsultaViewModel's
 * state and shows one of three things: the yard vehicles matching the typed text, a ticket entry
 * read from another device, or the result for one plate. Resultado takes one of two paths. A stay
 * still in the yard goes to EstadiaNoPatio and AcoesDaEstadiaNaConsulta. A closed stay goes to
 * EstadiaEncerrada, which switches its own sub-panels. The visit history is drawn below either
 * path. The refund panel (Estorno) collects its own view model's state and shows either the
 * payment list or the refund form.
 */
package com.normetra.windows.ui

import androidx.compose.runtime.Composable
import com.normetra.operador.consulta.ConsultaViewModel
import com.normetra.operador.consulta.LeituraDoQR
import com.normetra.tema.ComposicaoForaDaCobertura
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.normetra.operador.consulta.EntradaForaDoAparelho
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType
import com.normetra.operador.consulta.EstadoDaConsulta
import com.normetra.operador.consulta.ModoDaConsulta
import com.normetra.ui.TecladoDePlacaNaTela
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.remember
import com.normetra.operador.consulta.OperadoresDaEstadia
import com.normetra.operador.consulta.ResultadoDaConsulta
import com.normetra.operador.consulta.VeiculoNoPatio
import com.normetra.operador.fila.PedidoDeRetiradaViewModel
import com.normetra.operador.vistoria.EstadiaDaVistoria
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import com.normetra.operador.consulta.VeiculoEncerrado
import com.normetra.operador.estadia.MudancaPossivel
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.font.FontWeight
import com.normetra.operador.estorno.EstornoViewModel
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.utf16CodePoint
import com.normetra.operador.navegacao.Tela
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.normetra.operador.consulta.HistoricoNaTela
import com.normetra.operador.estorno.EstadoDoEstorno

// QR-code reading dialog for a ticket query; wires the query view model's handlers
// into the dialog.
@ComposicaoForaDaCobertura
@Composable
internal fun LeituraDoQRDaConsulta(leitura: LeituraDoQR, consulta: ConsultaViewModel) {
    // The arguments are positional, so their order must match DialogoDaLeituraDoQR's parameter
    // list. The permission, QR-read and close handlers are bound references, so the dialog calls
    // back into this same ConsultaViewModel.
    DialogoDaLeituraDoQR(
        "Ler o QR do ticket",
        "Leia o QR do ticket com o leitor (ou cole o conte\u00fado) e tecle Enter. O QR que confere abre a estadia.",
        Unit,
        leitura.conferindo,
        leitura.motivo,
        consulta::permissaoVerificada,
        consulta::qrLido,
        consulta::fecharLeitura,
        leitura.aviso,
    )
}

/**
 * Shows a ticket entry read by QR that is not on this computer: the entry text and the device code
 * under a fixed status pill, followed by the entry's alert.
 */
@ComposicaoForaDaCobertura
@Composable fun ForaDoAparelho(entrada: EntradaForaDoAparelho) {
    Painel {
        // Cabeçalho: título + pílula de status.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight(1f) on the title fills the free space, which pushes the status pill to
            // the end of the row.
            TituloDeSecao("Ticket lido pelo QR", Modifier.weight(1f))
            PilulaDeStatus(
                "Fora do computador",
                MaterialTheme.colorScheme.surfaceVariant,
                MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Dados lidos: entrada + aparelho de origem.
        Row(horizontalArrangement = Arrangement.spacedBy(PmSpacing.s8), verticalAlignment = Alignment.Top) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Rotulo("Entrada")
                // The entry uses tabular(PmType.corpo), the same style this file uses for times,
                // durations and values.
                Text(entrada.entrada, style = tabular(PmType.corpo))
            }
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Rotulo("Aparelho")
                Text(entrada.aparelhoCodigo, style = PmType.codigo)
            }
        }
        // Aviso de alerta da entrada.
        AvisoDeAlerta(entrada.aviso)
    }
}

// Search bar: mode buttons, then the plate keypad or the ticket field, then the consult button.
@ComposicaoForaDaCobertura
@Composable
private fun Busca(estado: EstadoDaConsulta, consulta: ConsultaViewModel) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2),
        verticalAlignment = Alignment.Top,
    ) {
        // Draws one button per ModoDaConsulta entry. The current mode is drawn as a primary button
        // with a no-op action. Every other mode is a secondary button that calls mudarModo. Any
        // mode other than PLACA is labelled "Ticket", so a new enum entry would also get that
        // label.
        ModoDaConsulta.entries.forEach { modo ->
            val rotulo = if (modo == ModoDaConsulta.PLACA) "Placa" else "Ticket"
            if (modo == estado.modo) {
                BotaoPrimario(rotulo, {}, modifier = Modifier.weight(1f))
            } else {
                BotaoSecundario(
                    rotulo,
                    { consulta.mudarModo(modo) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }

    // The when is exhaustive over the modes. PLACA shows the keypad wired to teclar, apagar,
    // limpar and irPara, and the keypad is always enabled. TICKET shows a text field whose confirm
    // action also calls consultar.
    when (estado.modo) {
        ModoDaConsulta.PLACA ->
            TecladoDePlacaNaTela(
                teclado = estado.teclado,
                aoTeclar = consulta::teclar,
                aoApagar = consulta::apagar,
                aoLimpar = consulta::limpar,
                aoIrPara = consulta::irPara,
                habilitado = true,
            )

        ModoDaConsulta.TICKET ->
            Campo(
                rotulo = "Número do ticket",
                valor = estado.ticket,
                aoMudar = consulta::digitarTicket,
                aoConfirmar = consulta::consultar,
            )
    }

    // Both flags come from the view model's state. podeConsultar decides whether the button is
    // enabled, and consultando shows it as busy while a query runs.
    BotaoPrimario(
        "Consultar (Enter)",
        consulta::consultar,
        habilitado = estado.podeConsultar,
        ocupado = estado.consultando,
    )
}

/**
 * Lists the yard vehicles that match what was typed; each row opens that stay.
 */
@ComposicaoForaDaCobertura
@Composable
private fun NoPatio(estado: EstadoDaConsulta, consulta: ConsultaViewModel) {
    TituloDeSecao("No pátio")

    // With an empty list only this message appears, because the loop below then draws nothing.
    if (estado.noPatio.isEmpty()) {
        Text(
            text = "Nenhum veículo no pátio com o que foi digitado.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = PmType.corpo,
        )
    }

    // Cada linha abre a estadia do item na consulta.
    for (item in estado.noPatio) {
        // The click lambda is remembered with consulta and item as keys. The same item keeps its
        // lambda across recompositions, and a different item gets a new lambda that calls abrir
        // with that item.
        LinhaDeLista(aoTocar = remember(consulta, item) { { consulta.abrir(item) } }) {
            PlacaComSelo(placa = item.placa, mensalista = item.mensalista)
            Text(
                text = item.entrada,
                // A entrada ocupa o espaço que sobra na linha.
                modifier = Modifier.weight(1f),
                style = tabular(PmType.corpo),
            )
            Text(text = item.ticket, style = PmType.codigo)
        }
    }
}

/**
 * O resultado da consulta de uma placa: o aviso, a estadia no pátio ou a encerrada, a vistoria
 * aberta e o histórico.
 */
@ComposicaoForaDaCobertura
@Composable
private fun ColumnScope.Resultado(
    moldura: MolduraDaUnidade,
    resultado: ResultadoDaConsulta,
    pedidoDeRetirada: PedidoDeRetiradaViewModel,
    acoes: AcoesDaEstadia,
    vistorias: List<EstadiaDaVistoria>,
    vistoriaAberta: EstadiaDaVistoria?,
    aoAbrirVistoria: (EstadiaDaVistoria?) -> Unit,
    aoNovaConsulta: () -> Unit,
) {
    // The alert comes first and is drawn only when the result carries one.
    resultado.aviso?.let { AvisoDeAlerta(it) }

    // Both stays are nullable. When noPatio is set, the closed stay is ignored below except for
    // the subscriber seal.
    val estadia = resultado.noPatio
    val aEstadia = resultado.encerrada
    // Mensalista se qualquer uma das duas estadias for de mensalista.
    PlacaComSelo(
        placa = resultado.placa,
        mensalista = estadia?.mensalista == true || aEstadia?.mensalista == true,
    )

    // When the vehicle is not in the yard, the notice is always shown, and the closed-stay panel
    // appears only if encerrada is non-null. If both are null, only the notice, the new-query
    // button and the history remain.
    if (estadia == null) {
        AvisoNeutro("Este veículo não está no pátio da unidade.")
        aEstadia?.let {
            EstadiaEncerrada(
                encerrada = it,
                emiteRecibo = resultado.emiteRecibo,
                editaFormaDePagamento = resultado.editaFormaDePagamento,
                operadores = resultado.operadores,
                acoes = acoes,
                vistorias = vistorias,
                aoAbrirVistoria = aoAbrirVistoria,
            )
        }
    } else {
        EstadiaNoPatio(estadia = estadia, operadores = resultado.operadores)

        // The pedirRetirada slot receives a Modifier from AcoesDaEstadiaNaConsulta and builds the
        // withdrawal request for this stay's id.
        AcoesDaEstadiaNaConsulta(
            estadia = estadia,
            navegacao = moldura.navegacao,
            pedirRetirada = {
                PedirRetirada(
                    pedido = pedidoDeRetirada,
                    estadiaId = estadia.estadiaId,
                    modifier = it,
                )
            },
            acoes = acoes,
            vistorias = vistorias,
            aoAbrirVistoria = aoAbrirVistoria,
            editaFormaDePagamento = resultado.editaFormaDePagamento,
        )
    }

    // This is the inspection stored in TelaDeConsulta. It is drawn open, and a true answer leaves
    // it open.
    vistoriaAberta?.let { vistoria ->
        VistoriaOferecida(
            rotulo = vistoria.momento.titulo,
            estadia = vistoria,
            aberta = true,
            aoAbrir = remember(aoAbrirVistoria) { { respondida: Boolean ->
                // Quando não continua, fecha a vistoria aberta.
                if (!respondida) aoAbrirVistoria(null)
            } },
            criarVistoria = acoes.criarVistoria,
        )
    }

    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    // The new-query button and the history follow both branches, so they appear whether or not the
    // vehicle is in the yard.
    BotaoTerciario("Nova consulta (Esc)", aoNovaConsulta)

    Historico(resultado.historico)
}

/**
 * A estadia de um veículo que está no pátio, mostrada num painel.
 */
@ComposicaoForaDaCobertura
@Composable
private fun EstadiaNoPatio(estadia: VeiculoNoPatio, operadores: OperadoresDaEstadia?) {
    PainelDaEntrada(operadores, estadia)
}

/**
 * Draws a closed stay with its action buttons. The aberto field holds at most one open sub-panel
 * at a time.
 */
@ComposicaoForaDaCobertura
@Composable
private fun EstadiaEncerrada(
    encerrada: VeiculoEncerrado,
    emiteRecibo: Boolean,
    editaFormaDePagamento: Boolean,
    operadores: OperadoresDaEstadia?,
    acoes: AcoesDaEstadia,
    vistorias: List<EstadiaDaVistoria>,
    aoAbrirVistoria: (EstadiaDaVistoria) -> Unit,
) {
    // The scope belongs to this composable and is passed to every panel-model factory. Work
    // launched in it is cancelled when EstadiaEncerrada leaves the composition.
    val escopo = rememberCoroutineScope()
    // The estadiaId key means that moving to another closed stay starts with no panel open.
    val aberto = remember(encerrada.estadiaId) { mutableStateOf<PainelDaEncerrada?>(null) }

    PainelDaEncerrada(operadores, encerrada)
    BotaoSecundario(
        texto = "Reabrir estadia",
        aoTocar = { aberto.value = PainelDaEncerrada.REABERTURA },
        modifier = Modifier.fillMaxWidth(),
    )

    Row(horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3)) {
        BotaoSecundario(
            texto = "Reimprimir ticket",
            aoTocar = { aberto.value = PainelDaEncerrada.TICKET },
            modifier = Modifier.weight(1f),
        )
        // The inspection button appears only when there are inspections. Otherwise the reprint
        // button takes the whole row through its weight.
        if (vistorias.isNotEmpty()) {
            BotaoSecundario(
                texto = "Vistoria",
                aoTocar = { aberto.value = PainelDaEncerrada.VISTORIAS },
                modifier = Modifier.weight(1f),
            )
        }
    }

    // The receipt and payment-method buttons depend on flags carried by the query result.
    if (emiteRecibo) {
        BotaoSecundario(
            texto = "Imprimir recibo",
            aoTocar = { aberto.value = PainelDaEncerrada.RECIBO },
            modifier = Modifier.fillMaxWidth(),
        )
    }
    if (editaFormaDePagamento) {
        BotaoSecundario(
            texto = "Editar forma de pagamento",
            aoTocar = { aberto.value = PainelDaEncerrada.FORMA_DE_PAGAMENTO },
            modifier = Modifier.fillMaxWidth(),
        )
    }

    // Painel aberto pelo botao escolhido; cada view model vive enquanto a estadia for a mesma.
    when (aberto.value) {
        PainelDaEncerrada.REABERTURA -> {
            val model = remember(encerrada.estadiaId) { acoes.criarMudanca(escopo, encerrada.estadiaId) }
            // Closing the reopen panel or the payment-method panel first calls
            // acoes.aoMudarOsDados and then clears aberto. The ticket and receipt panels only
            // clear it.
            PainelDaMudanca(
                mudanca = model,
                somente = MudancaPossivel.REABRIR,
                aoFechar = { acoes.aoMudarOsDados(); aberto.value = null },
            )
        }
        PainelDaEncerrada.TICKET -> {
            val model = remember(encerrada.estadiaId) { acoes.criarReimpressao(escopo, encerrada.estadiaId) }
            PainelDaReimpressao(reimpressao = model, aoFechar = { aberto.value = null })
        }
        PainelDaEncerrada.RECIBO -> {
            val model = remember(encerrada.estadiaId) { acoes.criarRecibo(escopo, encerrada.estadiaId) }
            PainelDoRecibo(recibo = model, aoFechar = { aberto.value = null })
        }
        PainelDaEncerrada.FORMA_DE_PAGAMENTO -> {
            val model = remember(encerrada.estadiaId) { acoes.criarFormaDePagamento(escopo, encerrada.estadiaId) }
            PainelDaFormaDePagamento(
                edicao = model,
                aoFechar = { acoes.aoMudarOsDados(); aberto.value = null },
            )
        }
        PainelDaEncerrada.VISTORIAS -> {
            // Choosing an inspection closes the chooser first. The choice is then passed up to
            // Resultado's caller, which stores it as the open inspection.
            EscolhaDaVistoria(
                vistorias = vistorias,
                aoEscolher = { vistoria -> aberto.value = null; aoAbrirVistoria(vistoria) },
                aoFechar = { aberto.value = null },
            )
        }
        // With no panel chosen, only the stay panel and its buttons are shown.
        null -> Unit
    }
}

@ComposicaoForaDaCobertura
@Composable
private fun Operadores(
    operadores: OperadoresDaEstadia?,
    comSaida: Boolean,
) {
    // A missing OperadoresDaEstadia or a missing name shows a dash. The exit operator is shown
    // only when comSaida is true, which is the case for closed stays.
    Row(horizontalArrangement = Arrangement.spacedBy(PmSpacing.s6)) {
        Dado("Entrada por", operadores?.entradaPor ?: "—")
        if (comSaida) Dado("Saída por", operadores?.saidaPor ?: "—")
    }
}

/** Um rótulo sobre o seu dado. */
@ComposicaoForaDaCobertura
@Composable
private fun Dado(
    rotulo: String,
    valor: String,
) {
    Column {
        Rotulo(rotulo)
        Text(
            valor,
            style = tabular(PmType.corpo),
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** O painel de estorno. */
@ComposicaoForaDaCobertura
@Composable
fun Estorno(
    estorno: EstornoViewModel,
    aoFechar: () -> Unit,
) {
    // The whole State is passed down rather than its value, so conteudoDoEstorno reads .value
    // itself inside the panel's content.
    val estado = estorno.estado.collectAsState()

    Painel {
        conteudoDoEstorno(estorno, aoFechar, estado)
    }
}

// Painel de uma estadia ainda no pátio: dados, operadores, veículo e o valor se sair agora.
@Composable
private fun PainelDaEntrada(operadores: OperadoresDaEstadia?, estadia: VeiculoNoPatio) =
    Painel {
        // The four data items sit side by side with PmSpacing.s6 between them.
        Row(horizontalArrangement = Arrangement.spacedBy(PmSpacing.s6)) {
            Dado("Ticket", estadia.ticket)
            Dado("Entrada", estadia.entrada)
            Dado("Permanência", estadia.permanencia)
            Dado("Vaga", estadia.vaga)
        }
        // comSaida is false because a stay still in the yard has no exit operator.
        Operadores(operadores, comSaida = false)
        estadia.veiculo?.let { Text(it, style = PmType.corpo) }

        Rotulo("Valor se sair agora")
        // When there is no partial value, a dash is shown in the value style so the layout keeps
        // its height.
        estadia.valorParcial?.let { ValorEmReais(it) } ?: Text("—", style = tabular(PmType.valor))
        estadia.avisoDoValor?.let {
            Text(it, style = PmType.corpoSm, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }

// Painel de uma estadia encerrada; sem saída registrada, mostra um travessão.
@Composable
private fun PainelDaEncerrada(operadores: OperadoresDaEstadia?, encerrada: VeiculoEncerrado) =
    Painel {
        // The exit time falls back to a dash, and the operators row includes the exit operator.
        TituloDeSecao("Estadia encerrada")
        Row(horizontalArrangement = Arrangement.spacedBy(PmSpacing.s6)) {
            Dado("Ticket", encerrada.ticket)
            Dado("Entrada", encerrada.entrada)
            Dado("Saída", encerrada.saida ?: "—")
            Dado("Vaga", encerrada.vaga)
        }
        Operadores(operadores, comSaida = true)
        encerrada.veiculo?.let { Text(it, style = PmType.corpo) }
    }

/**
 * A consulta: a placa digitada ou o QR do ticket levam à estadia, mostrada
 * com as suas ações.
 */
@ComposicaoForaDaCobertura
@Composable
internal fun TelaDeConsulta(
    moldura: MolduraDaUnidade,
    tela: Tela.Consulta,
    consulta: ConsultaViewModel,
    pedidoDeRetirada: PedidoDeRetiradaViewModel,
    acoes: AcoesDaEstadia,
) {
    // The by delegate makes estado the latest value, and each new emission from the view model
    // recomposes the screen.
    val estado by consulta.estado.collectAsState()
    val resultado = estado.resultado
    val leitura = estado.leitura
    val foraDoAparelho = estado.foraDoAparelho

    // A vistoria aberta é descartada quando muda a estadia consultada.
    val vistoriaAberta = remember(resultado?.estadiaId) {
        mutableStateOf<EstadiaDaVistoria?>(null)
    }

    // This flag has no key, so it survives result changes. It is cleared only by the hide button.
    val pediuOTeclado = remember { mutableStateOf(false) }
    // The check is true if any keypad slot is non-null or the ticket text is non-empty. For
    // example, a plate keypad with only its first slot filled counts as typed.
    val digitado = estado.teclado.caracteres.any { it != null } || estado.ticket.isNotEmpty()
    // The keypad is never open while a result or a remote entry is shown. Example: with
    // pediuOTeclado true, a result hides the keypad, and after novaConsulta clears the result it
    // shows again.
    val tecladoAberto = resultado == null && foraDoAparelho == null &&
        (pediuOTeclado.value || digitado)

    // Five handlers are bundled positionally for aplicar, so their order must match AlvoDaPlaca's
    // parameters.
    val estacoesPorPlaca = AlvoDaPlaca(
        consulta::teclar,
        consulta::apagar,
        consulta::limpar,
        consulta::consultar,
        consulta::novaConsulta,
    )
    // Teclas físicas só alimentam a placa quando não há vistoria aberta.
    fun teclouNaConsulta(evento: KeyEvent): Boolean {
        // Returning false leaves the key unconsumed. This also happens in ticket mode, where the
        // text field handles typing.
        if (vistoriaAberta.value != null || estado.modo != ModoDaConsulta.PLACA) return false
        // Keys that Teclas.daPlaca does not map to a plate key are not consumed either.
        val tecla = Teclas.daPlaca(evento.key, evento.utf16CodePoint.toChar()) ?: return false
        aplicar(tecla, estacoesPorPlaca)
        return true
    }

    TelaDaUnidade(
        moldura,
        tela,
        "Consulta",
        aoTeclar = ::teclouNaConsulta,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s4),
        ) {
            // Hiding the keypad also clears the plate and the ticket text. Otherwise digitado
            // would stay true and keep tecladoAberto true even after pediuOTeclado is reset.
            BotaoSecundario(
                texto = if (tecladoAberto) "Ocultar teclado" else "Digitar manualmente a placa",
                aoTocar = {
                    if (tecladoAberto) {
                        pediuOTeclado.value = false
                        consulta.limpar()
                        consulta.digitarTicket("")
                    } else {
                        pediuOTeclado.value = true
                    }
                },
                modifier = Modifier.weight(1f),
                icone = Icones.teclado,
            )
            // QR reading is disabled while a query is running.
            BotaoSecundario(
                texto = "Ler QR do ticket",
                aoTocar = consulta::lerQR,
                modifier = Modifier.weight(1f),
                habilitado = !estado.consultando,
                icone = Icones.qr,
            )
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s6),
            verticalAlignment = Alignment.Top,
        ) {
            // With the keypad open, both columns have weight 1 and split the width. Without it,
            // the result column takes the whole row.
            if (tecladoAberto) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(PmSpacing.s3),
                ) {
                    Busca(estado, consulta)
                }
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(PmSpacing.s3),
            ) {
                // The not-found message is independent of the branch below and is drawn above
                // whatever that branch shows.
                if (estado.naoEncontrado) {
                    Text(
                        text = "Nenhuma estadia no pátio ou encerrada há pouco com este ticket.",
                        style = PmType.corpo,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The remote entry takes precedence over everything else. Without one, a missing
                // result shows the yard list, and otherwise the result is shown.
                if (foraDoAparelho != null) {
                    ForaDoAparelho(foraDoAparelho)
                    BotaoTerciario(
                        texto = "Nova consulta (Esc)",
                        aoTocar = consulta::novaConsulta,
                    )
                } else if (resultado == null) {
                    NoPatio(estado, consulta)
                } else {
                    Resultado(
                        moldura,
                        resultado,
                        pedidoDeRetirada,
                        acoes,
                        estado.vistorias,
                        vistoriaAberta.value,
                        { vistoriaAberta.value = it },
                        consulta::novaConsulta,
                    )
                }
            }
        }
    }

    // The QR dialog is emitted after the screen only while the state holds a reading, and it
    // closes through consulta::fecharLeitura.
    if (leitura != null) {
        LeituraDoQRDaConsulta(leitura, consulta)
    }
}

/**
 * O histórico de visitas: carregando, indisponível (com a mensagem) ou a lista
 * das visitas anteriores. Sem valor, um traço.
 */
@ComposicaoForaDaCobertura
@Composable
private fun Historico(historico: HistoricoNaTela) {
    // The title becomes the visit summary once the visits have loaded. While loading or
    // unavailable, it is the fixed heading.
    TituloDeSecao(
        if (historico is HistoricoNaTela.Visitas) historico.resumo else "Histórico de visitas",
    )
    // Carregando is matched by equality, while the two other states are matched by type. An empty
    // visit list draws no rows.
    when (historico) {
        HistoricoNaTela.Carregando -> Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
        ) {
            CircularProgressIndicator()
            Text(
                "Buscando o histórico…",
                style = PmType.corpoSm,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        is HistoricoNaTela.Indisponivel -> AvisoNeutro(historico.mensagem)
        is HistoricoNaTela.Visitas -> historico.visitas.forEach { visita ->
            LinhaDeLista {
                Text(
                    visita.data,
                    style = tabular(PmType.corpo),
                    modifier = Modifier.weight(1f),
                )
                Text(visita.ticket, style = PmType.codigo)
                Text(
                    visita.permanencia,
                    style = tabular(PmType.corpo),
                )
                // A missing entry or exit operator shows a dash inside the sentence.
                Text(
                    "Entrada por ${visita.entradaPor ?: "—"} · Saída por ${visita.saidaPor ?: "—"}",
                    style = PmType.corpoSm,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Dinheiro sempre tabular; sem valor, um traço.
                visita.valor?.let {
                    ValorEmReais(it, PmType.corpo)
                } ?: Text(
                    "—",
                    style = tabular(PmType.corpo),
                )
            }
        }
    }
}

/**
 * Starts a new query and sets pediuOTeclado to the opposite of tecladoAberto. Example: with the
 * keypad closed (false), the flag becomes true.
 */
private fun iniciarNovaConsulta(
    consulta: ConsultaViewModel,
    tecladoAberto: Boolean,
    pediuOTeclado: MutableState<Boolean>,
) {
    // The view model's novaConsulta runs before the flag is written.
    consulta.novaConsulta()
    // Só pede o teclado se ele ainda não está aberto.
    definirPediuOTeclado(pediuOTeclado, !tecladoAberto)
}

/**
 * Reads the state's current value; reading it inside composition subscribes the caller.
 */
private fun estadoDaConsulta(estado: State<EstadoDaConsulta>): EstadoDaConsulta = estado.value

/**
 * This holder is typed non-null, unlike the nullable holder that TelaDeConsulta keeps.
 */
private fun vistoriaAberta(vistoriaAberta: MutableState<EstadiaDaVistoria>): EstadiaDaVistoria = vistoriaAberta.value

private fun definirVistoriaAberta(vistoriaAberta: MutableState<EstadiaDaVistoria>, vistoria: EstadiaDaVistoria) {
    vistoriaAberta.value = vistoria
}

/**
 * Reads pediuOTeclado; the write below replaces its value.
 */
private fun lerPediuOTeclado(pediuOTeclado: MutableState<Boolean>): Boolean = pediuOTeclado.value

private fun definirPediuOTeclado(pediuOTeclado: MutableState<Boolean>, pediu: Boolean) {
    pediuOTeclado.value = pediu
}

/** Conteúdo do painel de estorno: a lista de pagamentos ou, com um escolhido, o formulário do estorno. */
@Composable
private fun ColumnScope.conteudoDoEstorno(
    estorno: EstornoViewModel,
    aoFechar: () -> Unit,
    estado: State<EstadoDoEstorno>,
) {
    // The title's weight pushes the close button to the end of the header row.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "Estornar pagamento",
            style = PmType.titulo3,
            modifier = Modifier.weight(1f),
        )
        BotaoTerciario(texto = "Fechar", aoTocar = aoFechar)
    }

    // The notice comes from the current situation and is shown only when present.
    val aviso = estado.value.situacao.aviso
    if (aviso != null) {
        AvisoNeutro(aviso)
    }

    // A confirmation, when present, appears above both the list and the form.
    estado.value.confirmacao?.let { Confirmacao(it) }

    // Sem pagamento escolhido, lista os pagamentos; com um escolhido, mostra o formulário.
    val escolhido = estado.value.escolhido
    if (escolhido == null) {
        // An empty payment list shows this message, and the loop below then adds no rows.
        if (estado.value.pagamentos.isEmpty()) {
            Text(
                "Nenhum pagamento desta estadia no computador.",
                style = PmType.corpo,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        for (linha in estado.value.pagamentos) {
            LinhaDeLista(
                // Só as linhas estornáveis respondem ao clique.
                aoTocar = if (linha.podeEstornar) {
                    // Rows that cannot be refunded get a null click action. Refundable rows
                    // remember a lambda, keyed on estorno and the row, that selects the payment by
                    // id.
                    remember(estorno, linha) { { estorno.escolher(linha.pagamento.id) } }
                } else {
                    null
                },
            ) {
                // Each row shows the payment method and time, the amount paid, and the amount
                // still available to refund.
                Text(
                    "${linha.pagamento.meio} · ${linha.hora}",
                    modifier = Modifier.weight(1f),
                    style = tabular(PmType.corpo),
                )
                ValorEmReais(linha.pagamento.valor, PmType.corpo)
                Text(
                    "disponível ",
                    style = PmType.legenda,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                ValorEmReais(linha.pagamento.disponivel, PmType.corpo)
            }
        }
    } else {
        // Shows the chosen payment's method and the most that can be refunded from it.
        Text("${escolhido.meio}: até ", style = PmType.corpo)
        ValorEmReais(escolhido.disponivel, PmType.corpo)

        Rotulo("Valor do estorno")
        // The amount typed so far is shown in cents through ValorEmReais in the large value style.
        ValorEmReais(estado.value.valor.centavos, PmType.valorGrande)

        // The keypad and the reason field are disabled while the refund is being saved. The
        // handler references are remembered with estorno as the key.
        TecladoDeValor(
            aoTeclar = remember(estorno) { estorno::teclar },
            aoApagar = remember(estorno) { estorno::apagar },
            modifier = Modifier.fillMaxWidth(),
            habilitado = !estado.value.gravando,
        )

        Campo(
            rotulo = "Motivo",
            valor = estado.value.motivo,
            aoMudar = remember(estorno) { estorno::escreverMotivo },
            habilitado = !estado.value.gravando,
        )

        estado.value.erro?.let { MensagemDeErro(it) }

        Row(
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
            verticalAlignment = Alignment.Top,
        ) {
            // While saving, the refund button shows as busy.
            BotaoPrimario(
                texto = "Estornar",
                aoTocar = remember(estorno) { estorno::estornar },
                modifier = Modifier.weight(1f),
                ocupado = estado.value.gravando,
            )
            // Back is disabled while saving, so the form cannot be left mid-write.
            BotaoTerciario(
                texto = "Voltar",
                aoTocar = remember(estorno) { estorno::voltar },
                habilitado = !estado.value.gravando,
            )
        }
    }
}
