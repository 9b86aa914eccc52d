/*
 * Renders a printed ticket document as Compose UI on screen. ConteudoDoTicketNaTela lays out a
 * padded column and hands each block from ticket.blocos() to BlocoNaTela, which picks a small
 * composable for each block kind. QR and barcode modules arrive already computed and are passed
 * down unchanged to QrNaTela and CodigoDeBarrasNaTela, which draw them on a Canvas using
 * whole-pixel module sizes. TicketNaTela holds the test tags, labels and sizes these composables
 * share.
 */
package com.normetra.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmPalette
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType
import com.normetra.ticket.AlinhamentoDaColuna
import com.normetra.ticket.BlocoDoTicket
import com.normetra.ticket.DocumentoImpresso
import kotlin.math.floor

/** Identificadores e métricas do ticket na tela. */
object TicketNaTela {
    /**
     * Same value as the literal given to testTag in QrNaTela, so tests can find the QR canvas
     * through this constant.
     */
    const val TAG_DO_QR = "qr-do-ticket"
    /**
     * Same value as the literal given to testTag in CodigoDeBarrasNaTela.
     */
    const val TAG_DO_CODIGO_DE_BARRAS = "codigo-de-barras-do-ticket"

    /** Rótulos das ações de impressão. */
    const val VISUALIZAR_TICKET = "Visualizar ticket"
    const val REIMPRIMIR_TICKET = "Reimprimir ticket"
    const val IMPRIMIR_RECIBO = "Imprimir recibo"

    /**
     * Same text as the literal that ConteudoDoTicketNaTela shows when there are no QR modules.
     */
    const val SEM_QR = "Este ticket não tem QR. Na retirada, informe o código de retirada."

    /** Zona de silêncio ao redor do código de barras. */
    const val ZONA_DE_SILENCIO = 10

    /**
     * Used as both font size and line height for large codes, so the line box fits the glyphs with
     * no extra leading.
     */
    val TAMANHO_DO_CODIGO = 44.sp

    /** Altura das barras. */
    val ALTURA_DO_CODIGO_DE_BARRAS = 72.dp

    /** Largura da assinatura, como fração. */
    const val LARGURA_DA_ASSINATURA = 0.7f
}

/**
 * A null modulosDoQr means the ticket has no QR. In that case the notice is shown first and every
 * Qr block renders nothing. Blocks keep the order of ticket.blocos() and are spaced by s3.
 */
@ComposicaoForaDaCobertura
@Composable
fun ConteudoDoTicketNaTela(
    ticket: DocumentoImpresso,
    modulosDoQr: List<List<Boolean>>?,
    modulosDoCodigoDeBarras: List<Boolean>,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .background(PmPalette.neutro0)
            .padding(PmSpacing.s5),
        verticalArrangement = Arrangement.spacedBy(PmSpacing.s3),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The notice takes the QR's place, because BlocoNaTela skips Qr blocks when the modules
        // are null.
        if (modulosDoQr == null) {
            Text(
                "Este ticket não tem QR. Na retirada, informe o código de retirada.",
                style = PmType.corpo,
                color = PmPalette.neutro950,
                textAlign = TextAlign.Center,
            )
        }
        ticket.blocos().forEach { BlocoNaTela(it, modulosDoQr, modulosDoCodigoDeBarras) }
    }
}

/**
 * Maps one block to its composable. SemFaixa recurses with its inner block and the same modules,
 * FaixaDoQr draws nothing, and a Qr block draws only when modules exist. The barcode always gets
 * full width and the fixed ALTURA_DO_CODIGO_DE_BARRAS height.
 */
@ComposicaoForaDaCobertura
@Composable
private fun BlocoNaTela(
    bloco: BlocoDoTicket,
    modulosDoQr: List<List<Boolean>>?,
    modulosDoCodigoDeBarras: List<Boolean>,
) {
    when (bloco) {
        is BlocoDoTicket.Qr -> modulosDoQr?.let { QrNaTela(it, Modifier.fillMaxWidth()) }
        is BlocoDoTicket.Titulo -> Text(bloco.texto, style = PmType.titulo2, color = PmPalette.neutro950, textAlign = TextAlign.Center)
        is BlocoDoTicket.Subtitulo -> Text(bloco.texto, style = PmType.corpoSm, color = PmPalette.neutro950, textAlign = TextAlign.Center)
        is BlocoDoTicket.Destaque -> DestaqueNaTela(bloco.texto)
        is BlocoDoTicket.Aviso -> Text(bloco.texto, style = PmType.corpo, color = PmPalette.neutro950, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        is BlocoDoTicket.Texto -> Text(bloco.texto, style = PmType.corpoSm, color = PmPalette.neutro950, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Start)
        is BlocoDoTicket.Campo -> CampoNaTela(bloco)
        is BlocoDoTicket.Par -> ParNaTela(bloco)
        is BlocoDoTicket.ValorEmLinha -> ValorEmLinhaNaTela(bloco)
        is BlocoDoTicket.Faixa -> FaixaNaTela(bloco)
        is BlocoDoTicket.Partes -> Text(bloco.partes.joinToString(" · "), style = PmType.legenda, color = PmPalette.neutro950, textAlign = TextAlign.Center)
        is BlocoDoTicket.CodigoEmDestaque -> CodigoEmDestaqueNaTela(bloco)
        is BlocoDoTicket.Codigo -> CodigoNaTela(bloco)
        is BlocoDoTicket.Rodape -> Text(bloco.texto, style = PmType.legenda, color = PmPalette.neutro700, textAlign = TextAlign.Center)
        is BlocoDoTicket.CodigoDeBarras ->
            CodigoDeBarrasNaTela(modulosDoCodigoDeBarras, Modifier.fillMaxWidth().height(TicketNaTela.ALTURA_DO_CODIGO_DE_BARRAS))
        // Separador is matched by equality rather than by type, so it is a single instance.
        BlocoDoTicket.Separador -> HorizontalDivider(color = PmPalette.neutro300)
        is BlocoDoTicket.FaixaDoQr -> Unit
        is BlocoDoTicket.SemFaixa -> BlocoNaTela(bloco.bloco, modulosDoQr, modulosDoCodigoDeBarras)
        is BlocoDoTicket.Tabela -> TabelaNaTela(bloco)
        is BlocoDoTicket.Assinatura -> AssinaturaNaTela(bloco.rotulo)
    }
}

/**
 * The title row is built from the column titles unless semTitulo is set. Data rows follow with s1
 * spacing between them.
 */
@ComposicaoForaDaCobertura
@Composable
private fun TabelaNaTela(tabela: BlocoDoTicket.Tabela) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(PmSpacing.s1)) {
        if (!tabela.semTitulo) LinhaDaTabelaNaTela(tabela, tabela.colunas.map { it.titulo }, ehTitulo = true)
        tabela.linhas.forEach { linha -> LinhaDaTabelaNaTela(tabela, linha, ehTitulo = false) }
    }
}

@ComposicaoForaDaCobertura
@Composable
private fun LinhaDaTabelaNaTela(tabela: BlocoDoTicket.Tabela, celulas: List<String>, ehTitulo: Boolean) {
    // Every cell has weight 1f, so the cells share the row width evenly whatever their content. A
    // row with fewer cells than columns spreads those cells over the whole width, so they no
    // longer line up with the title row.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2), verticalAlignment = Alignment.Top) {
        // Cells are paired with columns by position, so a row must not have more cells than
        // tabela.colunas.
        celulas.forEachIndexed { indice, texto ->
            val coluna = tabela.colunas[indice]
            // Text is bold in the title row or when the column is negrito. A DIREITA column aligns
            // to End and every other column aligns to Start.
            Text(
                text = texto,
                modifier = Modifier.weight(1f),
                style = PmType.corpoSm,
                color = PmPalette.neutro950,
                fontWeight = if (ehTitulo || coluna.negrito) FontWeight.Bold else FontWeight.Normal,
                textAlign = if (coluna.alinhar == AlinhamentoDaColuna.DIREITA) TextAlign.End else TextAlign.Start,
            )
        }
    }
}

/** Linha para assinatura, com o rótulo abaixo. */
@ComposicaoForaDaCobertura
@Composable
private fun AssinaturaNaTela(rotulo: String) {
    Column(
        Modifier.fillMaxWidth().padding(top = PmSpacing.s8),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 0.7 is the same fraction as LARGURA_DA_ASSINATURA. The s8 top padding above leaves blank
        // space to sign over the line.
        HorizontalDivider(Modifier.fillMaxWidth(0.7f), color = PmPalette.neutro950)
        Text(rotulo, style = PmType.legenda, color = PmPalette.neutro700, textAlign = TextAlign.Center)
    }
}

@ComposicaoForaDaCobertura
@Composable
private fun DestaqueNaTela(texto: String) {
    // Inverted colours, with light text on a dark full-width box, so the highlight stands out from
    // the rest of the white ticket.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(PmPalette.neutro950)
            .padding(PmSpacing.s3),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = texto,
            style = PmType.titulo3,
            color = PmPalette.neutro0,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Bold,
        )
    }
}

@ComposicaoForaDaCobertura
@Composable
private fun CampoNaTela(campo: BlocoDoTicket.Campo) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null weight leaves the text style's own weight in place.
        val peso = if (campo.negrito) FontWeight.Bold else null
        Text(campo.rotulo, style = PmType.rotulo, color = PmPalette.neutro700, fontWeight = peso)
        // The label is compared literally, so any other spelling or casing of "Placa", or a blank
        // value, falls through to plain text.
        if (campo.rotulo == "Placa" && campo.valor.isNotBlank()) {
            Placa(campo.valor)
        } else {
            Text(campo.valor, style = PmType.corpo, color = PmPalette.neutro950, fontWeight = peso, textAlign = TextAlign.End)
        }
    }
}

@ComposicaoForaDaCobertura
@Composable
private fun ParNaTela(par: BlocoDoTicket.Par) {
    // Both label/value pairs sit at opposite edges. When they do not fit on one line, FlowRow
    // wraps the second pair below the first with an s2 gap.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalArrangement = Arrangement.spacedBy(PmSpacing.s2),
    ) {
        RotuloEValorNaTela(par.rotulo, par.valor)
        RotuloEValorNaTela(par.rotulo2, par.valor2)
    }
}

@ComposicaoForaDaCobertura
@Composable
private fun RotuloEValorNaTela(rotulo: String, valor: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2), verticalAlignment = Alignment.CenterVertically) {
        Text(rotulo, style = PmType.rotulo, color = PmPalette.neutro700)
        // Takes the codigo style but overrides its size and line height with corpo's, so the value
        // matches the body text height.
        Text(valor, style = PmType.codigo, color = PmPalette.neutro950, fontWeight = FontWeight.Bold, fontSize = PmType.corpo.fontSize, lineHeight = PmType.corpo.lineHeight)
    }
}

@ComposicaoForaDaCobertura
@Composable
private fun ValorEmLinhaNaTela(bloco: BlocoDoTicket.ValorEmLinha) {
    // Label and value are centred together with an s3 gap, and they wrap when the large value does
    // not fit beside the label.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3, Alignment.CenterHorizontally),
    ) {
        // Centres the small label vertically against the much taller 44sp value.
        Text(bloco.rotulo, style = PmType.rotulo, color = PmPalette.neutro700, modifier = Modifier.align(Alignment.CenterVertically))
        Text(
            bloco.valor,
            style = PmType.codigo,
            color = PmPalette.neutro950,
            fontSize = TicketNaTela.TAMANHO_DO_CODIGO,
            lineHeight = TicketNaTela.TAMANHO_DO_CODIGO,
        )
    }
}

@ComposicaoForaDaCobertura
@Composable
private fun FaixaNaTela(faixa: BlocoDoTicket.Faixa) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(PmSpacing.s2),
    ) {
        // The invertido text goes in a dark box with light bold text. The aviso sits beside it, or
        // below it when the line wraps.
        Box(
            modifier = Modifier
                .background(PmPalette.neutro950)
                .padding(horizontal = PmSpacing.s2),
            contentAlignment = Alignment.Center,
        ) {
            Text(faixa.invertido, style = PmType.corpo, color = PmPalette.neutro0, fontWeight = FontWeight.Bold)
        }
        Text(faixa.aviso, style = PmType.corpo, color = PmPalette.neutro950, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.CenterVertically))
    }
}

/**
 * Differs from CodigoNaTela only in the value size: 44sp here, body size there.
 */
@ComposicaoForaDaCobertura
@Composable
private fun CodigoEmDestaqueNaTela(codigo: BlocoDoTicket.CodigoEmDestaque) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(codigo.rotulo, style = PmType.rotulo, color = PmPalette.neutro700)
        Text(
            codigo.valor,
            style = PmType.codigo,
            color = PmPalette.neutro950,
            fontSize = TicketNaTela.TAMANHO_DO_CODIGO,
            lineHeight = TicketNaTela.TAMANHO_DO_CODIGO,
        )
    }
}

@ComposicaoForaDaCobertura
@Composable
private fun CodigoNaTela(codigo: BlocoDoTicket.Codigo) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(codigo.rotulo, style = PmType.rotulo, color = PmPalette.neutro700)
        Text(codigo.valor, style = PmType.codigo, color = PmPalette.neutro950, fontSize = PmType.corpo.fontSize, lineHeight = PmType.corpo.lineHeight)
    }
}

@ComposicaoForaDaCobertura
@Composable
fun QrNaTela(
    modulos: List<List<Boolean>>,
    modifier: Modifier = Modifier,
) {
    // The aspect ratio forces a square canvas at the width the caller gives.
    Canvas(
        modifier = modifier
            .aspectRatio(1f)
            .background(PmPalette.neutro0)
            .testTag("qr-do-ticket"),
    ) {
        // Módulos de tamanho inteiro, centralizados no quadrado.
        val modulo = floor(size.minDimension / modulos.size)
        // Example: a 300px canvas with 29 rows gives a module of floor(300/29) = 10, a grid of
        // 290px and x0 = (300 - 290) / 2 = 5. The row count sets both axes, so each row is
        // expected to hold as many entries as there are rows.
        val x0 = (size.width - modulo * modulos.size) / 2f
        val y0 = (size.height - modulo * modulos.size) / 2f
        val inicio = Offset(x0, y0)

        // y indexes rows and x indexes columns. Only dark modules are drawn, and light ones show
        // the neutro0 background.
        modulos.forEachIndexed { y, linha ->
            linha.forEachIndexed { x, escuro ->
                if (escuro) {
                    drawRect(
                        color = PmPalette.neutro950,
                        topLeft = inicio + Offset(x * modulo, y * modulo),
                        size = Size(modulo, modulo),
                    )
                }
            }
        }
    }
}

@ComposicaoForaDaCobertura
@Composable
fun CodigoDeBarrasNaTela(
    modulos: List<Boolean>,
    modifier: Modifier = Modifier,
) {
    // There is no aspect ratio here, so the bar height comes entirely from the caller's modifier.
    Canvas(
        modifier = modifier
            .background(PmPalette.neutro0)
            .testTag("codigo-de-barras-do-ticket"),
    ) {
        // Ten modules of blank space on each side, the same value as ZONA_DE_SILENCIO.
        val quietZone = 10f
        val largura = (modulos.size + quietZone * 2f)
        // Example: 95 modules on a 400px canvas gives largura = 115 and modulo = floor(400/115) =
        // 3. When the modules and zones exceed the pixel width, coerceAtLeast keeps each module at
        // 1px, and the drawing then runs past the canvas edges.
        val modulo = floor(size.width / largura).coerceAtLeast(1f)
        // Centres the whole coded width, zones included, then skips the left zone. Continuing the
        // example: (400 - 345) / 2 + 30 = 57.5, so the bars span 57.5 to 342.5.
        val x0 = (size.width - modulo * largura) / 2f + modulo * quietZone

        modulos.forEachIndexed { x, escuro ->
            if (escuro) {
                // Each dark module becomes one bar that fills the full canvas height.
                drawRect(
                    color = PmPalette.neutro950,
                    topLeft = Offset(x0 + x * modulo, 0f),
                    size = Size(modulo, size.height),
                )
            }
        }
    }
}
