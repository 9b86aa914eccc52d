package com.normetra.windows.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.normetra.operador.sincronizacao.AvisoDoUpload
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.LocalPmAcao
import com.normetra.tema.LocalPmStatus
import com.normetra.tema.pmShapes
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType
import com.normetra.ui.Bordas
import com.normetra.ui.Placa

/**
 * Botão principal: ocupa a largura toda, com borda de pílula; [gigante] usa a forma grande
 * e a altura e o texto maiores. [ocupado] desabilita o botão e troca o texto por um
 * indicador de progresso.
 */
@ComposicaoForaDaCobertura @Composable fun BotaoPrimario(
    texto: String,
    aoTocar: () -> Unit,
    modifier: Modifier = Modifier,
    habilitado: Boolean = true,
    ocupado: Boolean = false,
    gigante: Boolean = false,
) {
    // The button is also disabled while busy, so a tap during the work cannot call aoTocar a
    // second time.
    val lespeitoVisual = habilitado && !ocupado
    // The giant button uses the large shape instead of the pill.
    val raio = if (gigante) pmShapes.large else CircleShape
    Button(
        onClick = aoTocar,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = if (gigante) PmSpacing.touchGiant else PmSpacing.touchPrimary)
            .focusProperties { canFocus = false }, // a clicked button keeps no focus: Enter goes to the screen
        enabled = lespeitoVisual,
        shape = raio,
    ) {
        // The indicator replaces the text but keeps the same minimum height, so the button does
        // not jump in size when ocupado changes.
        if (ocupado) {
            CircularProgressIndicator(
                modifier = Modifier.size(Medidas.indicador),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = Medidas.espessuraDoIndicador,
            )
        } else {
            // fontSize overrides only the size from PmType.corpo and keeps the rest of that style.
            Text(
                text = texto,
                style = PmType.corpo,
                fontSize = if (gigante) Medidas.textoDoBotaoGigante else Medidas.textoDoBotao,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Botão de contorno, com borda de pílula. O [icone], quando há, vem antes do texto, sem
 * `contentDescription`.
 */
@ComposicaoForaDaCobertura @Composable fun BotaoSecundario(
    texto: String,
    aoTocar: () -> Unit,
    modifier: Modifier = Modifier,
    habilitado: Boolean = true,
    icone: ImageVector? = null,
) {
    OutlinedButton(
        onClick = aoTocar,
        modifier = modifier.heightIn(min = PmSpacing.touchMin).focusProperties { canFocus = false },
        enabled = habilitado,
        shape = CircleShape,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
        border = BorderStroke(Medidas.bordaDoBotaoSecundario, MaterialTheme.colorScheme.outline),
    ) {
        // The padding comes after size, so the gap is taken from inside the icon's fixed size. The
        // glyph shrinks, and the button does not grow.
        icone?.let {
            Icon(
                imageVector = it,
                contentDescription = null,
                // Folga entre o ícone e o texto.
                modifier = Modifier
                    .size(Medidas.iconeDoBotao)
                    .padding(end = PmSpacing.s2),
            )
        }
        Text(
            text = texto,
            style = PmType.corpo,
            fontWeight = FontWeight.Medium,
        )
    }
}

/** Botão só de texto, na cor de ação do tema. */
@ComposicaoForaDaCobertura @Composable fun BotaoTerciario(
    texto: String,
    aoTocar: () -> Unit,
    modifier: Modifier = Modifier,
    habilitado: Boolean = true,
) {
    TextButton(
        onClick = aoTocar,
        modifier = modifier.heightIn(min = PmSpacing.touchMin).focusProperties { canFocus = false },
        enabled = habilitado,
        shape = CircleShape,
        colors = ButtonDefaults.textButtonColors(
            contentColor = LocalPmAcao.current.primariaComoTexto,
        ),
    ) {
        Text(
            text = texto,
            style = PmType.corpo,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Campo de texto com o [rotulo] acima. [oculto] mascara o valor; [erro] marca o campo e
 * aparece abaixo dele. Com uma linha só, a tecla de confirmação chama [aoConfirmar].
 */
@ComposicaoForaDaCobertura @Composable fun Campo(
    rotulo: String,
    valor: String,
    aoMudar: (String) -> Unit,
    modifier: Modifier = Modifier,
    oculto: Boolean = false,
    erro: String? = null,
    habilitado: Boolean = true,
    aoConfirmar: () -> Unit = {},
    linhas: Int = 1,
) {
    // Only exactly one line counts as single-line. Any other value makes a multi-line field whose
    // minimum height is linhas lines.
    val linha = linhas == 1
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(PmSpacing.s1 + PmSpacing.s1 / 2),
    ) {
        Text(
            text = rotulo,
            style = PmType.rotulo,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedTextField(
            value = valor,
            onValueChange = aoMudar,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = PmSpacing.touchMin)
                .onPreviewKeyEvent { evento ->
                    val conta = linha &&
                        evento.type == KeyEventType.KeyDown &&
                        Teclas.confirma(evento.key)
                    // Only KeyDown counts, so one press calls aoConfirmar once and its KeyUp
                    // passes through. With the default empty aoConfirmar, the key is still
                    // consumed.
                    if (conta) aoConfirmar()
                    conta
                }
                // A letter typed here stays in the field: the screen's own keys (plate, value) don't get it too.
                .onKeyEvent { evento -> evento.type == KeyEventType.KeyDown &&
                    (evento.key == Key.Backspace || !evento.utf16CodePoint.toChar().isISOControl()) },
            enabled = habilitado,
            singleLine = linha,
            minLines = linhas,
            isError = erro != null,
            shape = pmShapes.small,
            visualTransformation = if (oculto) PasswordVisualTransformation() else VisualTransformation.None,
            textStyle = PmType.corpo.copy(fontSize = Medidas.textoDoCampo),
            colors = OutlinedTextFieldDefaults.colors(
                // Borda em repouso no contorno do tema; em foco, e o cursor, na cor de ação.
                unfocusedBorderColor = MaterialTheme.colorScheme.outline,
                focusedBorderColor = LocalPmAcao.current.primariaComoTexto,
                cursorColor = LocalPmAcao.current.primariaComoTexto,
            ),
        )
        erro?.let { MensagemDeErro(it) }
    }
}

/** Texto de erro, em legenda, na cor de erro do status. */
@ComposicaoForaDaCobertura @Composable fun MensagemDeErro(texto: String) {
    Text(
        text = texto,
        style = PmType.legenda,
        fontWeight = FontWeight.Medium,
        color = LocalPmStatus.current.statusErroText,
    )
}

/** Rótulo curto na cor secundária da superfície. */
@ComposicaoForaDaCobertura @Composable fun Rotulo(texto: String) {
    Text(
        text = texto,
        style = PmType.rotulo,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** Aviso em fundo neutro, na largura toda. */
@ComposicaoForaDaCobertura @Composable fun AvisoNeutro(texto: String, modifier: Modifier = Modifier) {
    // The order matters: clip first so the background takes the rounded shape, then padding so the
    // text sits inside the coloured area. The other notices follow the same order.
    Text(
        text = texto,
        modifier = modifier
            .fillMaxWidth()
            .clip(pmShapes.small)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(PmSpacing.s3),
        style = PmType.corpo,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** Aviso no fundo de alerta do status. */
@ComposicaoForaDaCobertura @Composable fun AvisoDeAlerta(texto: String) {
    val status = LocalPmStatus.current
    Text(
        text = texto,
        modifier = Modifier
            .fillMaxWidth()
            .clip(pmShapes.small)
            .background(status.statusAlertaContainer)
            .padding(PmSpacing.s3),
        style = PmType.corpo,
        fontWeight = FontWeight.Medium,
        color = status.statusAlertaOnContainer,
    )
}

/** Aviso em destaque de erro, com um título fixo acima do [texto]. */
@ComposicaoForaDaCobertura @Composable fun AvisoParaNaoReceber(texto: String) {
    val status = LocalPmStatus.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(pmShapes.medium)
            .background(status.statusErroContainer)
            .padding(PmSpacing.s4),
        verticalArrangement = Arrangement.spacedBy(PmSpacing.s2),
    ) {
        Text(
            text = "Não receba o valor",
            style = PmType.titulo3,
            color = status.statusErroOnContainer,
        )
        Text(
            text = texto,
            style = PmType.corpo,
            fontWeight = FontWeight.Medium,
            color = status.statusErroOnContainer,
        )
    }
}

/** Confirmação no fundo de sucesso do status. */
@ComposicaoForaDaCobertura @Composable fun Confirmacao(texto: String) {
    Text(
        text = texto,
        modifier = Modifier
            .fillMaxWidth()
            .clip(pmShapes.small)
            .background(LocalPmStatus.current.statusSucessoContainer)
            .padding(PmSpacing.s3),
        style = PmType.corpo,
        fontWeight = FontWeight.Medium,
        color = LocalPmStatus.current.statusSucessoOnContainer,
    )
}

/** Pílula de uma linha com o [texto] na cor [cor] sobre o [fundo]. */
@ComposicaoForaDaCobertura @Composable fun PilulaDeStatus(
    texto: String,
    fundo: Color,
    cor: Color,
) {
    // With one line and the default overflow, long text is cut off rather than wrapped, and the
    // pill keeps its height.
    Text(
        text = texto,
        modifier = Modifier
            .clip(CircleShape)
            .background(fundo)
            .padding(horizontal = PmSpacing.s3, vertical = PmSpacing.s1),
        style = PmType.corpoSm,
        color = cor,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
    )
}

/** Título de seção no estilo `titulo3`, passado por [tabular]. */
@ComposicaoForaDaCobertura @Composable fun TituloDeSecao(texto: String, modifier: Modifier = Modifier) {
    Text(text = texto, style = tabular(PmType.titulo3), modifier = modifier)
}

/** A placa, ou "Sem placa" quando não há. */
@ComposicaoForaDaCobertura @Composable fun PlacaOuSemPlaca(placa: String?) {
    // Only null shows "Sem placa". An empty string still goes to Placa.
    if (placa == null) {
        Text(
            text = "Sem placa",
            style = PmType.corpo,
            fontWeight = FontWeight.Medium,
        )
    } else {
        Placa(placa)
    }
}

/** Selo "Mensalista" nas cores de sucesso do status. */
@ComposicaoForaDaCobertura @Composable fun SeloDoMensalista() {
    PilulaDeStatus(
        texto = "Mensalista",
        fundo = LocalPmStatus.current.statusSucessoContainer,
        cor = LocalPmStatus.current.statusSucessoOnContainer,
    )
}

/** A placa com o selo de mensalista ao lado, quando for o caso. */
@ComposicaoForaDaCobertura @Composable fun PlacaComSelo(placa: String?, mensalista: Boolean) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PlacaOuSemPlaca(placa)
        if (mensalista) SeloDoMensalista()
    }
}

/** Aviso no fundo de sucesso do status, para o mensalista sem cobrança. */
@ComposicaoForaDaCobertura @Composable fun AvisoDoMensalistaSemCobranca(texto: String) {
    Text(
        text = texto,
        modifier = Modifier
            .fillMaxWidth()
            .clip(pmShapes.small)
            .background(LocalPmStatus.current.statusSucessoContainer)
            .padding(PmSpacing.s4),
        style = PmType.corpo,
        fontWeight = FontWeight.SemiBold,
        color = LocalPmStatus.current.statusSucessoOnContainer,
    )
}

/** Cartão na superfície, com borda fina, empilhando o [conteudo]. */
@ComposicaoForaDaCobertura @Composable fun Painel(
    modifier: Modifier = Modifier,
    conteudo: @Composable ColumnScope.() -> Unit,
) {
    // The border gets the same shape as the clip, so it follows the rounded corners. The padding
    // comes last, so the content stays inside the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(pmShapes.large)
            .background(MaterialTheme.colorScheme.surface)
            .border(Bordas.fina, MaterialTheme.colorScheme.outlineVariant, pmShapes.large)
            .padding(PmSpacing.s4),
        verticalArrangement = Arrangement.spacedBy(PmSpacing.s3),
        content = conteudo,
    )
}

/** Linha de lista com divisor abaixo; clicável quando há [aoTocar]. */
@ComposicaoForaDaCobertura @Composable fun LinhaDeLista(
    aoTocar: (() -> Unit)? = null,
    conteudo: @Composable RowScope.() -> Unit,
) {
    // clickable comes before padding, so the padded area is part of the touch target. Without
    // aoTocar, the row gets no click handling at all.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = PmSpacing.touchPrimary)
            .then(if (aoTocar != null) Modifier.clickable(onClick = aoTocar) else Modifier)
            .padding(horizontal = PmSpacing.s2, vertical = PmSpacing.s2),
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s4),
        verticalAlignment = Alignment.CenterVertically,
        content = conteudo,
    )
    // The divider is emitted after the Row as a sibling in the caller's layout. It sits below the
    // row only when the caller stacks vertically, and it follows every row, the last included.
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}

/**
 * Um aviso por item de [avisos]: nas cores de erro quando envolve dinheiro, nas de alerta no
 * resto, cada um com o botão que o dispensa por [aoDispensar].
 */
@ComposicaoForaDaCobertura @Composable fun AvisosRecusados(
    avisos: List<AvisoDoUpload>,
    aoDispensar: (AvisoDoUpload) -> Unit,
) {
    val status = LocalPmStatus.current
    // An empty list emits nothing. The rows have no spacing of their own, so the gap between them
    // is whatever the caller's layout gives.
    avisos.forEach { aviso ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(pmShapes.small)
                .background(if (aviso.dinheiro) status.statusErroContainer else status.statusAlertaContainer)
                .padding(start = PmSpacing.s3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = aviso.texto,
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = PmSpacing.s2),
                style = PmType.corpoSm,
                fontWeight = pesoDoAviso(aviso),
                color = if (aviso.dinheiro) status.statusErroOnContainer else status.statusAlertaOnContainer,
            )
            // Each button captures its own aviso, so aoDispensar gets the item whose row was
            // tapped.
            BotaoTerciario(
                texto = "Vi o aviso",
                aoTocar = { aoDispensar(aviso) },
            )
        }
    }
}
