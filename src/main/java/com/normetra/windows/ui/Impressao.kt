/*
 * Compose screens for printing at vehicle entry. `ImpressaoDaEntrada` shows the print and preview
 * buttons, the result message and, when a ticket is given, a full-screen view of it.
 * `PainelDaImpressora` reads its state from `escolha.estado` and shows the chosen printer. It also
 * uses `ImpressorasPorTipo` to split the available printers into two groups, offers a network
 * destination form, and can preview an example ticket. Every choice reaches `escolha.escolher` as
 * a printer plus a paper width: list rows go through `OpcoesDaBobina`, and typed network addresses
 * go through `ImpressoraNaRede` only after they are validated.
 */
package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.text.font.FontWeight

import com.normetra.operador.impressao.EscolhaDaImpressoraViewModel
import com.normetra.operador.impressao.ImpressoraConhecida
import com.normetra.operador.impressao.LarguraDoPapel
import com.normetra.operador.patio.EstadoDaImpressao
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType
import com.normetra.ticket.TicketImpresso
import com.normetra.windows.impressao.DestinoDaImpressora
import com.normetra.windows.impressao.EnderecoLido
import com.normetra.windows.impressao.ImpressorasPorTipo
import com.normetra.windows.impressao.TextosDaImpressao
import com.normetra.windows.sistema.SistemaOperacional

/**
 * Controles de impressão da entrada: o botão do ticket, a prévia em tela cheia e o painel
 * para escolher para onde o ticket sai.
 */

/**
 * Linha de impressão da entrada: imprimir o ticket, visualizá-lo e a mensagem do
 * resultado. Um ticket na tela abre em tela cheia.
 */
@ComposicaoForaDaCobertura
@Composable
fun ImpressaoDaEntrada(
    impressao: EstadoDaImpressao,
    ticketNaTela: TicketImpresso?,
    aoImprimir: () -> Unit,
    aoMostrar: () -> Unit,
    aoFecharTicket: () -> Unit,
) {
    // The three cells share equal weight, and the message column is always present, so the two
    // buttons keep their width whether or not a message exists.
    Row(
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label and the busy indicator come straight from `EstadoDaImpressao`, so the caller
        // drives the button's look through that state.
        BotaoPrimario(
            texto = impressao.rotulo,
            aoTocar = aoImprimir,
            modifier = Modifier.weight(1f),
            ocupado = impressao.imprimindo,
        )
        BotaoSecundario(
            texto = "Visualizar ticket",
            aoTocar = aoMostrar,
            modifier = Modifier.weight(1f),
        )
        Column(modifier = Modifier.weight(1f)) {
            // A null message leaves the cell empty. `falhou` only chooses between error and
            // confirmation styling for the same text.
            impressao.mensagem?.let { texto ->
                if (impressao.falhou) MensagemDeErro(texto) else Confirmacao(texto)
            }
        }
    }
    // The overlay stays for as long as the caller keeps passing a non-null ticket.
    // `aoFecharTicket` is the only close path offered here.
    if (ticketNaTela != null) {
        TicketNaTelaCheia(ticket = ticketNaTela, aoFechar = aoFecharTicket)
    }
}

/**
 * Painel para escolher para onde o ticket sai.
 */
@ComposicaoForaDaCobertura
@Composable
fun PainelDaImpressora(escolha: EscolhaDaImpressoraViewModel, ticketDeExemplo: () -> TicketImpresso) {
    // This is local to the panel: non-null shows the full preview at the end of the function, and
    // its `aoFechar` sets it back to null.
    var previa by remember { mutableStateOf<TicketImpresso?>(null) }
    // Each new state emitted by the view model recomposes the panel, so the chosen printer and the
    // groups below are derived fresh every time.
    val estado by escolha.estado.collectAsState()
    val escolhida = estado.escolhida
    val grupos = ImpressorasPorTipo.de(estado.disponiveis)

    Painel {
        TituloDeSecao("Impressora do ticket")

        if (escolhida == null) {
            AvisoNeutro(
                "Nenhuma impressora escolhida: a entrada é registrada, mas o ticket não sai.",
            )
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        escolhida.nome,
                        style = PmType.corpo,
                        fontWeight = FontWeight.Medium,
                    )
                    // `getValue` throws if `rotulosDoPapel` has no entry for the chosen width, so
                    // that map must cover every `LarguraDoPapel` a printer can carry.
                    Text(
                        OpcoesDaImpressora.rotulosDoPapel.getValue(escolhida.papel),
                        style = PmType.corpoSm,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                BotaoTerciario(texto = "Esquecer", aoTocar = escolha::esquecer)
            }
        }

        // A publishing error is shown whether or not a printer is currently chosen.
        estado.erroAoPublicar?.let { MensagemDeErro(it) }

        // Os rótulos dos grupos dependem do sistema operacional em que o app roda.
        val textos = remember {
            // With no remember key, the OS name is read once while the panel stays in composition.
            TextosDaImpressao.de(SistemaOperacional.de(System.getProperty("os.name")))
        }
        // While a search runs, both groups are replaced by this text and "Buscar de novo" is
        // disabled, so two searches cannot be started from here.
        if (estado.buscando) {
            Text(
                "Buscando as impressoras…",
                style = PmType.corpoSm,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            GrupoDeImpressoras(
                titulo = textos.filas,
                impressoras = grupos.doWindows,
                escolhida = escolhida,
                semNenhuma = textos.semFilas,
                aoEscolher = escolha::escolher,
            )
            GrupoDeImpressoras(
                titulo = textos.portas,
                impressoras = grupos.portasCom,
                escolhida = escolhida,
                semNenhuma = textos.semPortas,
                aoEscolher = escolha::escolher,
            )
        }

        // The network form stays visible even during a search, so a network destination can be
        // chosen at any time.
        ImpressoraNaRede(escolhida, escolha::escolher)

        Row(
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s4),
            verticalAlignment = Alignment.Top,
        ) {
            BotaoSecundario(
                texto = "Buscar de novo",
                aoTocar = escolha::buscar,
                modifier = Modifier.weight(1f),
                habilitado = !estado.buscando,
            )
            // A prévia usa um ticket de exemplo.
            BotaoSecundario(
                texto = "Pré-visualizar impressão",
                aoTocar = { previa = ticketDeExemplo() },
                modifier = Modifier.weight(1f),
                icone = Icones.Impressora,
            )
        }
    }

    previa?.let { ticket ->
        val papel = escolhida?.papel ?: LarguraDoPapel.MM_80
        PreviaDaImpressaoCheia(ticket = ticket, papelInicial = papel, aoFechar = { previa = null })
    }
}

/**
 * Um grupo do painel: um título pequeno e as impressoras do grupo.
 */
@ComposicaoForaDaCobertura
@Composable
private fun GrupoDeImpressoras(
    titulo: String,
    impressoras: List<ImpressoraConhecida>,
    escolhida: ImpressoraConhecida?,
    semNenhuma: String,
    aoEscolher: (ImpressoraConhecida, LarguraDoPapel) -> Unit,
) {
    Text(titulo, style = PmType.corpo, fontWeight = FontWeight.Medium)
    // An empty group still shows its title, followed by the "none found" notice.
    if (impressoras.isEmpty()) AvisoNeutro(semNenhuma)
    for (impressora in impressoras) {
        // The two-argument callback is narrowed here to the width alone, with this printer bound
        // in.
        OpcoesDaBobina(impressora, escolhida) { papel -> aoEscolher(impressora, papel) }
    }
}

/** Um bloco por impressora, com uma opção por largura de papel; a largura da impressora vem primeiro. */
@ComposicaoForaDaCobertura
@Composable
private fun OpcoesDaBobina(
    impressora: ImpressoraConhecida,
    escolhida: ImpressoraConhecida?,
    aoEscolher: (LarguraDoPapel) -> Unit,
) {
    // `sortedBy` on a Boolean puts false before true. The printer's own width (key false) comes
    // first, and the stable sort keeps the other widths in map order. For a printer whose `papel`
    // is the second entry, the order becomes second, first, third.
    val opcoes = OpcoesDaImpressora.rotulosDoPapel.entries
        .sortedBy { (papel, _) -> papel != impressora.papel }
    for ((papel, rotulo) in opcoes) {
        OpcaoDaLista(
            texto = impressora.nome,
            marcada = escolhida?.id == impressora.id && escolhida.papel == papel,
            extra = rotulo,
            aoTocar = { aoEscolher(papel) },
        )
    }
}

/**
 * Destino de rede digitado pelo operador (IP e porta), validado antes de ser escolhido.
 */
@ComposicaoForaDaCobertura
@Composable
private fun ImpressoraNaRede(
    escolhida: ImpressoraConhecida?,
    aoEscolher: (ImpressoraConhecida, LarguraDoPapel) -> Unit,
) {
    // Os campos partem do destino de rede já escolhido, se houver.
    val naRede = ImpressorasPorTipo.redeEscolhida(escolhida)
    // Keying on `naRede` resets all three fields when the chosen network destination changes. With
    // none chosen, they start as an empty address and port 9100.
    var endereco by remember(naRede) { mutableStateOf(naRede?.endereco ?: "") }
    var porta by remember(naRede) { mutableStateOf(naRede?.porta?.toString() ?: "9100") }
    var erro by remember(naRede) { mutableStateOf<String?>(null) }
    // Both texts are parsed together. A valid result clears the error and chooses the built
    // printer. An invalid one keeps the current choice and shows `motivo` only under the IP field,
    // even when the port is the cause.
    val usar: (LarguraDoPapel) -> Unit = { papel ->
        when (val lido = DestinoDaImpressora.Rede.ler(endereco, porta)) {
            is EnderecoLido.Valido -> {
                erro = null
                aoEscolher(lido.rede.impressora(), papel)
            }
            is EnderecoLido.Invalido -> erro = lido.motivo
        }
    }

    Text("Impressora na rede", style = PmType.corpo, fontWeight = FontWeight.Medium)
    Row(
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s4),
        verticalAlignment = Alignment.Top,
    ) {
        // Pressing confirm in either field always chooses 80 mm. The buttons below are the only
        // way to choose another width.
        Campo(
            rotulo = "IP da impressora",
            valor = endereco,
            aoMudar = { endereco = it },
            modifier = Modifier.weight(2f),
            erro = erro,
            aoConfirmar = { usar(LarguraDoPapel.MM_80) },
        )
        Campo(
            rotulo = "Porta",
            valor = porta,
            aoMudar = { porta = it },
            modifier = Modifier.weight(1f),
            aoConfirmar = { usar(LarguraDoPapel.MM_80) },
        )
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s4),
        verticalAlignment = Alignment.Top,
    ) {
        // This is the same `false`-before-`true` ordering as in `OpcoesDaBobina`, but pinned to 80
        // mm, so the 80 mm button always comes first.
        for ((papel, rotulo) in OpcoesDaImpressora.rotulosDoPapel.entries
            .sortedBy { (p, _) -> p != LarguraDoPapel.MM_80 }) {
            BotaoSecundario(
                texto = "Usar na rede · $rotulo",
                aoTocar = { usar(papel) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}
