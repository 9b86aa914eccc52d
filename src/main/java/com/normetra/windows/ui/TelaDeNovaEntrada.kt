/*
 * Renders the operator's new-entry screen in one of two modes, chosen by the NovaEntradaViewModel
 * state: a plate form with the entry choices beside it, or a confirmation view once an entry is
 * registered. Physical key presses are mapped by Teclas.daPlaca and applied to a target built by
 * alvoDaNovaEntrada, which also decides what Esc does. Registering passes the current choices'
 * complement to entrada.registrar, and starting another entry resets both view models. Private
 * composables below draw the confirmed entry, an offered entry inspection, monthly-customer
 * notices, plate pendencies and the reservation panel.
 */
package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.text.font.FontWeight

import com.normetra.dados.AberturaDeEstadia
import com.normetra.dados.TipoDaEstadia
import com.normetra.operador.entrada.EscolhasDaEntradaViewModel
import com.normetra.operador.estadia.EdicaoDaEntradaViewModel
import com.normetra.operador.estadia.MudancaDaEstadiaViewModel
import com.normetra.operador.impressao.ReimpressaoDoTicketViewModel
import com.normetra.operador.mapa.VagaLivre
import com.normetra.operador.mensalista.EntradaDoMensalista
import com.normetra.operador.navegacao.Tela
import com.normetra.operador.patio.NovaEntradaViewModel
import com.normetra.operador.pendencia.PendenciaDaPlaca
import com.normetra.operador.reserva.ReservaNaEntrada
import com.normetra.operador.vistoria.EstadiaDaVistoria
import com.normetra.operador.vistoria.MomentoDaVistoria
import com.normetra.operador.vistoria.VistoriaViewModel
import com.normetra.operador.vistoria.VistoriasOferecidas
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType
import com.normetra.tema.LocalPmStatus
import com.normetra.ui.Placa
import com.normetra.ui.TamanhoDePlaca
import com.normetra.ui.TecladoDePlacaNaTela

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

@ComposicaoForaDaCobertura
@Composable
fun TelaDeNovaEntrada(
    moldura: MolduraDaUnidade,
    tela: Tela.Operacional,
    entrada: NovaEntradaViewModel,
    escolhas: EscolhasDaEntradaViewModel,
    vistoriasOferecidas: Flow<VistoriasOferecidas?>,
    criarVistoria: (CoroutineScope, EstadiaDaVistoria) -> VistoriaViewModel,
    criarReimpressao: (CoroutineScope, String) -> ReimpressaoDoTicketViewModel,
    criarEdicao: (CoroutineScope, String) -> Pair<EdicaoDaEntradaViewModel, EscolhasDaEntradaViewModel>,
    criarMudanca: (CoroutineScope, String) -> MudancaDaEstadiaViewModel
) {
    val estado by entrada.estado.collectAsState()
    // escolhido is a snapshot that drives rendering and registration, while the lambdas handed to
    // alvoDaNovaEntrada read escolhas.estado.value when they run, so key handling sees the latest
    // complement and open panel without waiting for recomposition.
    val escolhido by escolhas.estado.collectAsState()
    val navegacao = moldura.navegacao
    // Esc fecha o painel aberto das escolhas; sem painel, volta ao início.
    val alvo = alvoDaNovaEntrada(
        entrada,
        { escolhas.estado.value.complemento },
        { if (escolhas.estado.value.painel != null) escolhas.fecharPainel() else navegacao.voltarAoInicio() }
    )
    // The key handler returns true only for keys that Teclas.daPlaca maps to a plate action, after
    // applying them to alvo; any other key returns false and is reported as not handled.
    TelaDaUnidade(moldura, tela, "Nova entrada", estado.permiteAtualizar, {
            evento ->
        val placa = Teclas.daPlaca(evento.key, evento.utf16CodePoint.toChar())
        if (placa != null) {
            aplicar(placa, alvo)
            true
        } else false
    }) {
        // A non-null registrada switches to confirmation mode; the return at the end of this block
        // skips the form entirely, so the two modes never render together.
        estado.registrada?.let { aberta ->
            EntradaConfirmada(aberta, estado.vagaRegistrada)
            PendenciasDaPlaca(estado.pendencias)
            estado.mensalista?.let { mensalista -> AvisosDoMensalista(mensalista) }
            estado.avisoDaBaixa?.let { aviso -> Confirmacao(aviso) }
            // This reads reservaDaEntrada, the reservation attached to the registered entry, not
            // the form's estado.reserva, and passes no action, so no toggle button appears.
            estado.reservaDaEntrada?.let { reserva ->
                ReservaDaEntrada(reserva, rotulo = "Entrada com reserva")
            }
            ImpressaoDaEntrada(
                estado.impressao,
                estado.ticketNaTela,
                remember(entrada) { { entrada.imprimirTicket() } },
                remember(entrada) { { entrada.mostrarTicket() } },
                remember(entrada) { { entrada.fecharTicketNaTela() } }
            )
            VistoriaDeEntradaOferecida(aberta, vistoriasOferecidas, criarVistoria)
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Row(horizontalArrangement = Arrangement.spacedBy(PmSpacing.s4), verticalAlignment = Alignment.Top) {
                BotaoPrimario("Voltar ao início", { navegacao.voltarAoInicio() }, Modifier.weight(1f))
                BotaoSecundario(
                    "Registrar outra entrada",
                    {
                        // Both view models are reset together, so the new entry starts with an
                        // empty plate and no choices left over from the previous one.
                        entrada.outraEntrada()
                        escolhas.reiniciar()
                    },
                    Modifier.weight(1f)
                )
                // With three children of weight 1f, each button takes one third of the row and the
                // spacer fills the last third.
                Spacer(Modifier.weight(1f))
            }
            return@TelaDaUnidade
        }
        // À esquerda a placa e o registro; à direita as escolhas da entrada.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s6),
            verticalAlignment = Alignment.Top
        ) {
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(PmSpacing.s4)
            ) {
                TituloDeSecao("Placa do veículo")
                Text(
                    "Digite pelo teclado do computador ou clique nas teclas. Enter registra, Esc volta.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = PmType.corpoSm
                )
                // The on-screen keyboard is disabled while a registration is in progress, matching
                // the reservation buttons and the choices column.
                TecladoDePlacaNaTela(
                    estado.teclado,
                    remember(entrada) { { letra -> entrada.teclar(letra) } },
                    remember(entrada) { { entrada.apagar() } },
                    remember(entrada) { { entrada.limpar() } },
                    remember(entrada) { { valor -> entrada.irPara(valor) } },
                    !estado.registrando
                )
                PendenciasDaPlaca(estado.pendencias)
                estado.mensalista?.let { mensalista -> AvisosDoMensalista(mensalista) }
                estado.reserva?.let { reserva ->
                    val recusada = estado.reservaRecusada
                    // When the reservation is refused, the label reads "Sem a reserva" and the
                    // button offers to use it again; otherwise it offers to drop it.
                    ReservaDaEntrada(reserva, rotulo = if (recusada) "Sem a reserva" else "Reserva") {
                        // Alterna entre usar e não usar a reserva nesta entrada.
                        if (recusada) {
                            BotaoTerciario(
                                "Usar a reserva",
                                remember(entrada) { { entrada.usarReserva() } },
                                habilitado = !estado.registrando
                            )
                        } else {
                            BotaoTerciario(
                                "Não usar a reserva",
                                remember(entrada) { { entrada.naoUsarReserva() } },
                                habilitado = !estado.registrando
                            )
                        }
                    }
                }
                estado.erro?.let { mensagem -> MensagemDeErro(mensagem) }
                PlacaNoPatioNaEntrada(estado, entrada::pedir)
                // The lambda is keyed on escolhido as well as entrada, so it captures the current
                // complement; keyed on entrada alone, it would keep registering with the
                // complement from the first composition.
                BotaoDeRegistrarEntrada(estado, remember(entrada, escolhido) { { entrada.registrar(escolhido.complemento) } })
            }
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(PmSpacing.s3)
            ) {
                // The choices stay visible but are disabled while registrando is true.
                EscolhasDaEntrada(escolhido, escolhas, !estado.registrando)
            }
        }
    }
    // Placa já no pátio: segue para a saída ou abre a folha do registro.
    AcaoDoRegistroNoPatio(entrada, navegacao::abrirSaida) { folha, fechar ->
        FolhaDoRegistro(folha, criarReimpressao, criarEdicao, criarMudanca, fechar)
    }
}

/**
 * Shows the registered plate large, the assigned space when one is known, and the ticket number
 * and pickup code in code style for the operator to hand over.
 */
@ComposicaoForaDaCobertura
@Composable
private fun EntradaConfirmada(entrada: AberturaDeEstadia, vaga: VagaLivre?) {
    Painel {
        Row(horizontalArrangement = Arrangement.spacedBy(PmSpacing.s6), verticalAlignment = Alignment.CenterVertically) {
            Placa(entrada.placa, TamanhoDePlaca.GRANDE)
            Column(
                verticalArrangement = Arrangement.spacedBy(PmSpacing.s2),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "Entrada registrada",
                    style = PmType.titulo2
                )
                // With no vaga, the space line is left out and only the title remains beside the
                // plate.
                vaga?.let { Text("Vaga ${it.rotulo}", style = PmType.corpo) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(PmSpacing.s8), verticalAlignment = Alignment.Top) {
            Column(
                horizontalAlignment = Alignment.Start
            ) {
                Rotulo("Ticket")
                Text(entrada.numeroTicket, style = PmType.codigo)
            }
            Column(
                horizontalAlignment = Alignment.Start
            ) {
                Rotulo("Código de retirada")
                Text(entrada.codigoRetirada, style = PmType.codigo)
            }
        }
        Text(
            "Entregue o código de retirada ao cliente. " +
                "A entrada sobe para o servidor assim que houver conexão.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = PmType.corpoSm
        )
    }
}

@ComposicaoForaDaCobertura
@Composable
private fun VistoriaDeEntradaOferecida(
    registrada: AberturaDeEstadia,
    vistoriasOferecidas: Flow<VistoriasOferecidas?>,
    criarVistoria: (CoroutineScope, EstadiaDaVistoria) -> VistoriaViewModel
) {
    // Starts from null, so nothing is offered until the flow's first emission.
    val oferecidas by vistoriasOferecidas.collectAsState(null)
    // A vistoria aberta fica guardada mesmo que deixe de ser oferecida; sem oferta e sem vistoria aberta,
    // nada aparece.
    var aberta by remember(registrada.estadiaId) { mutableStateOf<EstadiaDaVistoria?>(null) }
    // The open inspection takes precedence; otherwise the offer is looked up by the stay id as a
    // string, the plate and the entry moment. When neither exists, the composable returns and
    // emits nothing. Because the remembered state is keyed on registrada.estadiaId, a different
    // registered stay starts with no inspection open.
    val deEntrada = aberta ?: (oferecidas?.da(
        registrada.estadiaId.toString(),
        registrada.placa,
        MomentoDaVistoria.ENTRADA
    ) ?: return)
    // The third argument tells VistoriaOferecida whether an inspection is open. The toggle stores
    // deEntrada on true and clears it on false, and is recreated when either value changes, so it
    // never stores an outdated offer.
    VistoriaOferecida(
        "Registrar vistoria de entrada",
        deEntrada,
        aberta != null,
        remember(aberta, deEntrada) { { abrir -> aberta = if (abrir) deEntrada else null } },
        criarVistoria
    )
}

@ComposicaoForaDaCobertura
@Composable
private fun AvisosDoMensalista(mensalista: EntradaDoMensalista) {
    Painel {
        // The seal appears only when there is a contract and its type is MENSALISTA; with a null
        // contract the notices are still listed.
        if (mensalista.contrato?.tipo == TipoDaEstadia.MENSALISTA) {
            SeloDoMensalista()
        }
        // Each notice is its own line in the alert text colour; an empty list leaves the panel
        // with only the seal, or with nothing.
        mensalista.avisos.forEach { aviso ->
            Text(
                aviso,
                color = LocalPmStatus.current.statusAlertaText,
                fontWeight = FontWeight.Medium,
                style = PmType.corpo
            )
        }
    }
}

@ComposicaoForaDaCobertura
@Composable
private fun PendenciasDaPlaca(pendencias: List<PendenciaDaPlaca>) {
    // An empty list renders nothing, not even an empty panel, so both modes can call this
    // unconditionally.
    if (pendencias.isEmpty()) return
    Painel {
        // The same status palette is used for the pill and the text, so a pendency always reads as
        // an alert.
        val s = LocalPmStatus.current
        PilulaDeStatus("Pendência", s.statusAlertaContainer, s.statusAlertaOnContainer)
        pendencias.forEach { pendencia ->
            Text(
                pendencia.texto,
                color = s.statusAlertaText,
                fontWeight = FontWeight.Medium,
                style = PmType.corpo
            )
        }
    }
}

/**
 * Draws a reservation under an info pill labelled by the caller, with an optional action slot
 * below the text.
 */
@ComposicaoForaDaCobertura
@Composable
private fun ReservaDaEntrada(
    reserva: ReservaNaEntrada,
    rotulo: String,
    acao: @Composable () -> Unit = {}
) {
    Painel {
        val s = LocalPmStatus.current
        PilulaDeStatus(rotulo, s.statusInfoContainer, s.statusInfoOnContainer)
        Text(reserva.texto, fontWeight = FontWeight.Medium, style = PmType.corpo)
        // The default action is empty, which is how the confirmation view shows a reservation
        // without any toggle button.
        acao()
    }
}
