/*
 * Builds the shared frame for an operator's unit screens: a training banner across the top, a side
 * menu of operator destinations on the left, and a top bar above a scrollable, width-capped column
 * whose content the caller supplies. TelaDaUnidade keeps keyboard focus on its outer Surface, so
 * unit-wide shortcuts are checked first in the preview pass, and only key-downs they leave
 * unhandled reach the screen's own aoTeclar. The banner, top bar and menu read their state from
 * the shared MolduraDaUnidade by collecting its flows into Compose state, so the frame redraws
 * whenever those flows emit. Menu items and top-bar buttons only call back into moldura.navegacao
 * and moldura.atualizacao; no navigation or refresh state is kept in this file.
 */
package com.normetra.windows.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.normetra.operador.navegacao.EstadoDaSaida
import com.normetra.operador.navegacao.Tela
import com.normetra.operador.sincronizacao.EstadoDaAtualizacao
import com.normetra.operador.vistoria.ResumoDasVistorias
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.LocalPmAcao
import com.normetra.tema.LocalPmStatus
import com.normetra.tema.pmShapes
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType
import com.normetra.ui.AssinaturaDoNormetra
import com.normetra.ui.BannerDeConexao
import com.normetra.ui.ChipDeConexao
import com.normetra.ui.TamanhoDaMarca
import com.normetra.windows.MedidasForaDaCobertura

/**
 * The default aoTeclar is a remembered lambda that handles nothing, so every key the unit
 * shortcuts skip falls through, and the same instance is reused across recompositions.
 */
@ComposicaoForaDaCobertura
@Composable
fun TelaDaUnidade(
    moldura: MolduraDaUnidade,
    tela: Tela.Operacional,
    titulo: String,
    atualizavel: Boolean = true,
    aoTeclar: (KeyEvent) -> Boolean = remember { { _: KeyEvent -> false } },
    conteudo: @Composable ColumnScope.() -> Unit,
) {
    // Remembered so the same requester survives recomposition; a new one each pass would detach
    // from the focusable Surface and requestFocus would have nothing to target.
    val foco = remember { FocusRequester() }
    // Keyed on tela, so focus returns to this Surface on each screen change and keyboard shortcuts
    // work without a click first; also when a clicked button that held the focus goes away.
    LaunchedEffect(tela) { foco.requestFocus() }
    // Both key handlers act only on KeyDown and return false otherwise, so key-up events are never
    // consumed. onFocusChanged pulls focus back whenever it leaves the whole Surface subtree.
    // focusRequester is placed before focusable so it binds to this Surface's own focus target.
    Surface(
        modifier =
            Modifier.fillMaxSize()
                // Os atalhos da unidade chegam antes do tratamento próprio da tela.
                .onPreviewKeyEvent { evento ->
                    evento.type == KeyEventType.KeyDown &&
                        atalhoDaUnidade(evento.key, moldura.navegacao, atualizavel, moldura.atualizacao::atualizar)
                }
                .onKeyEvent { evento ->
                    evento.type == KeyEventType.KeyDown && aoTeclar(evento)
                }
                .onFocusChanged { if (!it.hasFocus) foco.requestFocus() }
                .focusRequester(foco)
                .focusable(),
        color = MaterialTheme.colorScheme.background,
    ) {
        // The banner is laid out first at its natural height, and the Row below takes whatever
        // height is left.
        Column(Modifier.fillMaxSize()) {
            // Draws nothing and takes no height while there is no training text.
            FaixaDoTreinamento(moldura)
            // weight(1f) gives the menu and main area all the height below the banner, so only the
            // inner Box scrolls and the menu and top bar stay fixed.
            Row(Modifier.weight(1f)) {
                MenuLateral(moldura, tela)
                VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    // atualizavel is passed here as well, so the refresh button and the F5
                    // shortcut are enabled under the same condition.
                    Topo(moldura, tela, titulo, atualizavel)
                    // weight(1f) limits the scroll area to the height left under the top bar;
                    // TopCenter keeps narrow content centred horizontally and pinned to the top.
                    Box(
                        Modifier.weight(1f)
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState()),
                        contentAlignment = Alignment.TopCenter,
                    ) {
                        // On wide windows the column fills the width only up to
                        // MedidasDaMoldura.conteudo and stays centred; spacedBy puts PmSpacing.s4
                        // between each pair of caller items.
                        Column(
                            modifier =
                                Modifier.widthIn(max = MedidasDaMoldura.conteudo)
                                    .fillMaxWidth()
                                    .padding(PmSpacing.s6),
                            verticalArrangement = Arrangement.spacedBy(PmSpacing.s4),
                            content = conteudo,
                        )
                    }
                }
            }
        }
    }
}

@ComposicaoForaDaCobertura
@Composable
private fun FaixaDoTreinamento(moldura: MolduraDaUnidade) {
    // The initial value of null means no banner is drawn until the flow first emits, and a later
    // null removes it again through the early return below.
    val faixa by moldura.faixaDoTreinamento.collectAsState(initial = null)
    val texto = faixa ?: return
    val status = LocalPmStatus.current
    Text(
        text = texto,
        modifier =
            Modifier.fillMaxWidth()
                .background(status.statusTreinamentoContainer)
                .padding(horizontal = PmSpacing.s6, vertical = PmSpacing.s2),
        color = status.statusTreinamentoOnContainer,
        style = PmType.corpoSm,
        fontWeight = FontWeight.SemiBold,
    )
}

@ComposicaoForaDaCobertura
@Composable
private fun Topo(
    moldura: MolduraDaUnidade,
    tela: Tela.Operacional,
    titulo: String,
    atualizavel: Boolean,
) {
    // These three are read with the no-argument collectAsState, which requires StateFlows, so each
    // shows its current value on the first frame.
    val conexao by moldura.conexao.estado.collectAsState()
    val saida by moldura.navegacao.saida.collectAsState()
    val atualizacao by moldura.atualizacao.estado.collectAsState()
    // VAZIO stands in until the summary flow first emits, so the top bar draws at once without
    // waiting for it.
    val vistorias by moldura.resumoDasVistorias.collectAsState(initial = ResumoDasVistorias.VAZIO)

    Column(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = PmSpacing.s6, vertical = PmSpacing.s3),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
        ) {
            // weight(1f) gives the two title lines only the width left after the chip and buttons,
            // so long names are cut with an ellipsis instead of pushing the buttons off screen.
            Column(Modifier.weight(1f)) {
                Text(
                    "${tela.aparelho.unidade.nome} · Computador ${tela.aparelho.codigo}",
                    style = tabular(PmType.corpoSm),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The screen title, limited to one line and ellipsized like the unit line above.
                Text(titulo, style = PmType.titulo1, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Shown only when the inspection summary has text; with no text the row shows nothing
            // here.
            vistorias.texto?.let { pedido ->
                Text(pedido, color = MaterialTheme.colorScheme.onSurfaceVariant, style = PmType.corpoSm)
            }
            // Same rule for the refresh state: its notice appears only when aviso is not null.
            atualizacao.aviso?.let { aviso ->
                Text(aviso, color = MaterialTheme.colorScheme.onSurfaceVariant, style = PmType.corpoSm)
            }
            ChipDeConexao(conexao)
            // Disabled while a refresh is running, to avoid stacking requests, and on screens
            // marked not atualizavel. The same flag is passed to the shortcut handler above.
            // Neither top-bar button takes focus on a click: a focused button that turns disabled
            // drops the focus, and the unit shortcuts (F1..F9) would stop until the screen changes.
            BotaoSecundario(
                modifier = Modifier.focusProperties { canFocus = false },
                texto =
                    if (atualizacao == EstadoDaAtualizacao.Atualizando) {
                        "Atualizando"
                    } else {
                        "Atualizar (F5)"
                    },
                aoTocar = moldura.atualizacao::atualizar,
                habilitado = atualizavel && atualizacao != EstadoDaAtualizacao.Atualizando,
            )
            // Disabled while saida is Saindo, so repeated clicks cannot start another exit while
            // one is running.
            BotaoSecundario(
                modifier = Modifier.focusProperties { canFocus = false },
                texto = "Sair",
                aoTocar = moldura.navegacao::sair,
                habilitado = saida != EstadoDaSaida.Saindo,
            )
        }
        Box(Modifier.padding(horizontal = PmSpacing.s6)) { BannerDeConexao(conexao) }
        // An exit error takes its own padded line under the connection banner only while
        // saida.aviso is set.
        saida.aviso?.let { erro ->
            Box(Modifier.padding(horizontal = PmSpacing.s6, vertical = PmSpacing.s1)) {
                MensagemDeErro(erro)
            }
        }
        // Receives both the connection and the exit state, so what it shows can depend on either.
        Box(Modifier.padding(horizontal = PmSpacing.s6)) { EnvioParadoNaTela(moldura.conexao, saida) }
        HorizontalDivider(Modifier.padding(top = PmSpacing.s2), color = MaterialTheme.colorScheme.outlineVariant)
    }
}

@ComposicaoForaDaCobertura
@Composable
private fun MenuLateral(
    moldura: MolduraDaUnidade,
    tela: Tela.Operacional,
) {
    // Keyed on the unit id, so seloDaFila is called again only when the unit changes; without
    // remember each recomposition would build a new flow, and collectAsState would restart at null
    // and the badge would flicker.
    val idUnidade = tela.aparelho.unidade.id
    val selo by remember(idUnidade) { moldura.seloDaFila(tela.aparelho.unidade.id) }
        .collectAsState(initial = null)
    // Worked out from the current screen and compared against each entry below to pick the
    // highlighted item.
    val destinoAtual = DestinoDoOperador.da(tela)
    Column(
        modifier =
            Modifier.width(MedidasDaMoldura.menu)
                .fillMaxHeight()
                .background(MaterialTheme.colorScheme.surface)
                .padding(PmSpacing.s3),
        verticalArrangement = Arrangement.spacedBy(PmSpacing.s1),
    ) {
        MarcaDaRede(TamanhoDaMarca.MENU, Modifier.padding(PmSpacing.s3))
        Spacer(Modifier.height(PmSpacing.s2))
        // Menu order follows the declaration order of DestinoDoOperador.entries, and only FILA
        // receives the queue badge.
        DestinoDoOperador.entries.forEach { destino ->
            ItemDoMenu(
                destino = destino,
                icone = iconeDe(destino),
                ativo = destino == destinoAtual,
                selo = if (destino == DestinoDoOperador.FILA) selo else null,
                aoTocar = { destino.abrirEm(moldura.navegacao) },
            )
        }
        // The weighted spacer takes all spare height, pushing the signature to the bottom of the
        // menu.
        Spacer(Modifier.weight(1f))
        AssinaturaDoNormetra(Modifier.padding(horizontal = PmSpacing.s3, vertical = PmSpacing.s2))
    }
}

/**
 * The when has no else branch, so adding a DestinoDoOperador entry stops compilation here until it
 * is given an icon.
 */
@MedidasForaDaCobertura
private fun iconeDe(destino: DestinoDoOperador): ImageVector =
    when (destino) {
        DestinoDoOperador.INICIO -> Icones.Inicio
        DestinoDoOperador.ENTRADA -> Icones.Entrar
        DestinoDoOperador.SAIDA -> Icones.LiberarSaida
        DestinoDoOperador.PATIO -> Icones.Veiculo
        DestinoDoOperador.FILA -> Icones.Fila
        DestinoDoOperador.CONSULTA -> Icones.Buscar
        DestinoDoOperador.MAPA -> Icones.Mapa
        DestinoDoOperador.CAIXA -> Icones.Caixa
        DestinoDoOperador.IMPRESSOES -> Icones.Impressora
        DestinoDoOperador.HISTORICO_DE_SAIDAS -> Icones.Historico
    }

@ComposicaoForaDaCobertura
@Composable
private fun ItemDoMenu(
    destino: DestinoDoOperador,
    icone: ImageVector,
    ativo: Boolean,
    selo: String?,
    aoTocar: () -> Unit,
) {
    // One colour is shared by the icon and the label, so the two always switch together between
    // active and normal.
    val cor =
        if (ativo) LocalPmAcao.current.sobreItemAtivo else MaterialTheme.colorScheme.onSurface
    // clip comes before background and clickable, so both the fill and the click ripple follow the
    // rounded shape; padding comes after clickable, so the padded edge is clickable too.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .heightIn(min = PmSpacing.touchMin)
                .clip(pmShapes.medium)
                .background(
                    if (ativo) {
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        MaterialTheme.colorScheme.surface
                    },
                )
                .clickable(onClick = aoTocar)
                .padding(horizontal = PmSpacing.s3),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
    ) {
        // contentDescription is null because the label text beside it already names the item.
        Icon(icone, contentDescription = null, tint = cor)
        Text(
            text = destino.rotulo,
            modifier = Modifier.weight(1f),
            color = cor,
            style = PmType.corpo,
            fontWeight = if (ativo) FontWeight.SemiBold else FontWeight.Normal,
        )
        // The badge text is shown exactly as given, inside a fixed-size circle, and only when selo
        // is not null; only the FILA entry ever receives one.
        selo?.let { quantos ->
            Box(
                Modifier.size(MedidasDaMoldura.selo)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.secondary),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    quantos,
                    color = MaterialTheme.colorScheme.onSecondary,
                    style = tabular(PmType.rotulo),
                )
            }
        }
        // The shortcut hint appears only for destinations whose nomeDoAtalho is set.
        destino.nomeDoAtalho?.let { atalho ->
            Text(atalho, color = MaterialTheme.colorScheme.onSurfaceVariant, style = PmType.legenda)
        }
    }
}
