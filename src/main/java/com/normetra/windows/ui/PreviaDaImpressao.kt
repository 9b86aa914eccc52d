/*
 * Shows a full-screen dialog that previews a printed ticket on a paper roll, without printing
 * anything. The dialog keeps the chosen paper width in state. Whenever the ticket or that width
 * changes, it asks previaDaImpressao for the item list and hands it to BobinaDaPrevia.
 * BobinaDaPrevia sends each item to its own painter: text lines, bit images, Code128 barcodes or
 * cut marks. Printer points are drawn one-to-one as dp, so the roll on screen is as wide in dp as
 * the paper is in points. Text segments can be doubled in width or height by a layout modifier
 * that scales them after measuring.
 */
package com.normetra.windows.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.normetra.operador.impressao.ItemDaPrevia
import com.normetra.operador.impressao.LarguraDoPapel
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.NormetraTheme
import com.normetra.tema.PmPalette
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType
import com.normetra.tema.pmMono
import com.normetra.ticket.Code128
import com.normetra.ticket.TicketImpresso
import com.normetra.windows.impressao.previaDaImpressao
import com.normetra.ui.CodigoDeBarrasNaTela

/**
 * Pré-visualização da impressão num diálogo de tela cheia.
 *
 * A lista de itens vem de [previaDaImpressao] para a largura de papel
 * escolhida; esta tela só pinta essa lista. Trocar a largura remonta a lista.
 */
@ComposicaoForaDaCobertura
@Composable
fun PreviaDaImpressaoCheia(
    ticket: TicketImpresso,
    papelInicial: LarguraDoPapel,
    aoFechar: () -> Unit,
) {
    // Turning off the platform default width lets the dialog content take the whole screen instead
    // of the usual narrow dialog width.
    Dialog(
        onDismissRequest = aoFechar,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // A largura escolhida aqui vale só para a prévia.
        var papel by remember { mutableStateOf(papelInicial) }
        // Keyed on both ticket and papel, so the list is rebuilt only when one of them changes,
        // such as after a tap on another paper width.
        val itens = remember(ticket, papel) { previaDaImpressao(ticket, papel) }

        NormetraTheme(false) {
            Box(
                modifier = Modifier.fillMaxSize().background(PmPalette.neutro200),
                contentAlignment = Alignment.TopCenter,
            ) {
                // The scroll comes before the padding, so the padding scrolls together with the
                // content. The maximum width only caps the column, so on narrow screens it shrinks
                // to fit.
                Column(
                    modifier =
                        Modifier
                            .widthIn(max = MedidasDaPrevia.larguraDaColuna)
                            .verticalScroll(rememberScrollState())
                            .padding(PmSpacing.s5),
                    verticalArrangement = Arrangement.spacedBy(PmSpacing.s4),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "Pré-visualização da impressão",
                        color = PmPalette.neutro950,
                        style = PmType.titulo2,
                    )
                    Text(
                        "Ticket de exemplo, com placa, número e QR fictícios. Nada é impresso.",
                        color = PmPalette.neutro950,
                        textAlign = TextAlign.Center,
                        style = PmType.corpo,
                    )

                    // Um botão por largura de papel; a escolhida fica em destaque.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s4),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each entry is destructured into the paper option and its button label,
                        // in the order the options are kept.
                        for ((opcao, rotulo) in OpcoesDaImpressora.rotulosDoPapel) {
                            // Remembered per option so each button keeps the same callback across
                            // recompositions. Writing papel recomposes the dialog and recomputes
                            // the items above.
                            val aoClicar = remember(opcao) { { papel = opcao } }
                            if (opcao == papel) {
                                // The highlighted button is sized to its content's maximum
                                // intrinsic width.
                                BotaoPrimario(rotulo, aoClicar, Modifier.width(IntrinsicSize.Max))
                            } else {
                                BotaoSecundario(rotulo, aoClicar)
                            }
                        }
                    }

                    // The same papel value both produced these items and sets the roll's width, so
                    // the two always match.
                    BobinaDaPrevia(itens, papel)

                    BotaoPrimario(
                        texto = "Fechar",
                        aoTocar = aoFechar,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

/**
 * A bobina do papel, do cabeçalho ao corte: fundo claro, na largura do
 * papel em pontos.
 */
@ComposicaoForaDaCobertura
@Composable
private fun BobinaDaPrevia(
    itens: List<ItemDaPrevia>,
    papel: LarguraDoPapel,
) {
    // The background comes before the padding, so the light paper also covers the vertical margin.
    // The width applies to the content, so a paper of 384 points is drawn 384 dp wide.
    Column(
        modifier =
            Modifier
                .background(PmPalette.neutro0)
                .padding(vertical = PmSpacing.s4)
                .width(papel.pontos.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        for (item in itens) {
            // Corte is matched by equality, as a single object, while the other three kinds are
            // matched by type and carry their own data.
            when (item) {
                is ItemDaPrevia.Linha -> LinhaDaBobina(item)
                is ItemDaPrevia.Imagem -> ImagemDaBobina(item)
                is ItemDaPrevia.Barras -> BarrasDaBobina(item)
                ItemDaPrevia.Corte -> CorteDaBobina()
            }
        }
    }
}

/**
 * Uma linha da bobina: tem no mínimo a altura do espaçamento entre linhas
 * e fica centralizada ou à esquerda.
 */
@ComposicaoForaDaCobertura
@Composable
private fun LinhaDaBobina(linha: ItemDaPrevia.Linha) {
    // The minimum height keeps an empty line at the full line spacing. Bottom alignment lets
    // taller, height-doubled segments grow upward from a shared bottom edge.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = linha.pontosEntreLinhas.dp),
        horizontalArrangement = if (linha.centralizada) Arrangement.Center else Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // Each segment receives its line, because font size, spacing and the small-font flag are
        // set per line, not per segment.
        for (trecho in linha.trechos) TrechoDaBobina(trecho, linha)
    }
}

/**
 * Um trecho de texto da linha, em fonte fixa e sem quebra. Invertido, o
 * texto sai claro sobre fundo preto.
 */
@ComposicaoForaDaCobertura
@Composable
private fun TrechoDaBobina(
    trecho: ItemDaPrevia.Trecho,
    linha: ItemDaPrevia.Linha,
) {
    // A line marked miuda uses the smaller font B for all its segments. Every other line uses font
    // A.
    val fonte = if (linha.miuda) MedidasDaPrevia.fonteB else MedidasDaPrevia.fonteA
    // The background is placed before the doubling modifier, so it covers the doubled area rather
    // than just the unscaled text.
    val fundo = if (trecho.invertido) Modifier.background(PmPalette.neutro950) else Modifier
    Text(
        text = trecho.texto,
        modifier =
            fundo.dobrado(
                doLado = trecho.larguraDobrada,
                de = trecho.alturaDobrada,
            ),
        softWrap = false,
        maxLines = 1,
        style =
            TextStyle(
                color = if (trecho.invertido) PmPalette.neutro0 else PmPalette.neutro950,
                fontSize = fonte,
                fontWeight = if (trecho.negrito) FontWeight.Bold else FontWeight.Normal,
                fontFamily = pmMono,
                lineHeight = linha.pontosEntreLinhas.sp,
            ),
    )
}

/**
 * Dobra o texto por escala, com origem no canto superior esquerdo. A medida
 * ocupa o dobro em cada eixo dobrado.
 */
@ComposicaoForaDaCobertura
private fun Modifier.dobrado(
    doLado: Boolean,
    de: Boolean,
): Modifier {
    // Each axis is scaled by 2 when its flag is set and by 1 otherwise. The two flags are
    // independent.
    val porX = if (doLado) 2 else 1
    val porY = if (de) 2 else 1
    return layout { medida, limites ->
        // Mede o texto na largura natural, sem limite de largura.
        val colocado = medida.measure(limites.copy(minWidth = 0, maxWidth = Int.MAX_VALUE))
        // The parent sees the scaled size. For example, a 50×20 text with both flags set reserves
        // 100×40.
        layout(colocado.width * porX, colocado.height * porY) {
            // The layer scales only the drawing, not the measurement. With the origin at the
            // top-left corner, the scaled text fills exactly the area reserved above instead of
            // spreading out from its center.
            colocado.placeWithLayer(0, 0) {
                scaleX = porX.toFloat()
                scaleY = porY.toFloat()
                transformOrigin = TransformOrigin(0f, 0f)
            }
        }
    }
}

/** Uma imagem de bits da bobina, centralizada no papel. */
@ComposicaoForaDaCobertura
@Composable
private fun ImagemDaBobina(imagem: ItemDaPrevia.Imagem) {
    // The bit width is read from the first row, so every row is taken to have that width. An empty
    // image gives width 0.
    val larguraBits = imagem.linhas.firstOrNull()?.size ?: 0
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // One dp per bit. requiredSize ignores the parent's limits, so an image wider than the
        // paper overflows the roll instead of being squeezed.
        Canvas(Modifier.requiredSize(larguraBits.dp, imagem.linhas.size.dp)) {
            // Lado de um bit, tirado da altura pintada.
            val lado = size.height / imagem.linhas.size
            imagem.linhas.forEachIndexed { y, linhaDePixels ->
                // Cada sequência de bits pretos vira um só retângulo.
                var inicioDaMancha = -1
                // The loop runs one step past the last bit, where ehTinta is false, so a run
                // touching the right edge is still drawn. Row [true, true, false, true] gives a
                // rectangle at x 0 of width 2, and one at x 3 of width 1 that is closed at x 4.
                for (x in 0..linhaDePixels.size) {
                    val ehTinta = x < linhaDePixels.size && linhaDePixels[x]
                    if (ehTinta && inicioDaMancha < 0) inicioDaMancha = x
                    if (!ehTinta && inicioDaMancha >= 0) {
                        drawRect(
                            PmPalette.neutro950,
                            topLeft = Offset(inicioDaMancha * lado, y * lado),
                            size = Size((x - inicioDaMancha) * lado, lado),
                        )
                        // Resetting to −1 marks that no run is open, so the next black bit starts
                        // a new rectangle.
                        inicioDaMancha = -1
                    }
                }
            }
        }
    }
}

/** O código de barras Code128, centralizado no papel. */
@ComposicaoForaDaCobertura
@Composable
private fun BarrasDaBobina(barras: ItemDaPrevia.Barras) {
    val conteudo = barras.conteudo
    // The modules are recomputed only when the barcode content changes, not on every
    // recomposition.
    val modulos = remember(conteudo) { Code128.modulos(barras.conteudo) }
    // 10 módulos de margem de cada lado.
    val largura = (modulos.size + 20) * barras.pontosPorModulo

    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // For example, 100 modules at 2 points per module give (100 + 20) × 2 = 240 dp of width.
        // The height is the item's height in points, also taken as dp.
        CodigoDeBarrasNaTela(modulos, Modifier.width(largura.dp).height(barras.alturaEmPontos.dp))
    }
}

/**
 * A gray rule with a centered caption marks where the printer cuts the paper.
 */
@ComposicaoForaDaCobertura
@Composable
private fun CorteDaBobina() {
    HorizontalDivider(color = PmPalette.neutro300)
    Text(
        "corte do papel",
        modifier = Modifier.fillMaxWidth(),
        color = PmPalette.neutro700,
        textAlign = TextAlign.Center,
        style = PmType.legenda,
    )
}
