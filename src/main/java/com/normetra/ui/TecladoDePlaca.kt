/*
 * Draws an on-screen plate keyboard from a TecladoDePlaca value: a row of plate positions, a
 * legend with a format badge, digit rows, letter rows and two action keys. It keeps no state of
 * its own, and every tap only calls back through aoTeclar, aoApagar, aoLimpar or aoIrPara. The
 * caller must update the TecladoDePlaca and recompose before the filled positions, the active
 * position and the enabled keys change. habilitado gates every key and position, and
 * teclado.aceita also gates each character key.
 */
package com.normetra.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight

import com.normetra.dominio.FormatoDePlaca
import com.normetra.dominio.TecladoDePlaca
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.LocalPmStatus
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType
import com.normetra.tema.pmShapes

/**
 * Teclado de placa: o mesmo teclado para Mercosul e antiga, com as
 * posições da placa, os dígitos "1234567890" e as linhas de letras abaixo.
 * Renderizado de forma genérica a partir de [TecladoDePlaca].
 */
@ComposicaoForaDaCobertura
@Composable
fun TecladoDePlacaNaTela(
    teclado: TecladoDePlaca,
    aoTeclar: (Char) -> Unit,
    aoApagar: () -> Unit,
    aoLimpar: () -> Unit,
    aoIrPara: (Int) -> Unit,
    habilitado: Boolean,
) {
    // The sections are stacked with s2 spacing inside a padded surfaceVariant panel; clip comes
    // before background so the fill follows the rounded shape instead of a square box.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(pmShapes.large)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(PmSpacing.s3),
        verticalArrangement = Arrangement.spacedBy(PmSpacing.s2),
    ) {
        // Posições da placa; tocar numa posição leva a digitação até ela.
        Row(horizontalArrangement = Arrangement.spacedBy(PmSpacing.s1)) {
            // The index marks the active position when it equals teclado.posicao, and the same
            // index is passed to aoIrPara when the position is tapped.
            teclado.caracteres.forEachIndexed { indice, c ->
                Posicao(
                    indice = indice,
                    caractere = c,
                    ativa = indice == teclado.posicao,
                    habilitada = habilitado,
                    aoTocar = { aoIrPara(indice) },
                )
            }
        }

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "5ª posição: letra (Mercosul) ou número (antiga)",
                style = PmType.legenda,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f),
            )
            // The badge appears only when teclado.formato is non-null; otherwise the weighted
            // legend takes the whole row.
            teclado.formato?.let { Selo(it.rotulo) }
        }

        // Dígitos em linhas de 6 colunas; as letras vêm de MedidasDoTeclado.
        "1234567890".chunked(6).forEach { linha ->
            LinhaDeTeclas(
                teclas = linha,
                colunas = 6,
                teclado = teclado,
                aoTeclar = aoTeclar,
                habilitado = habilitado,
            )
        }
        // Letter rows pass their own length as colunas, so they get no padding spacers. The digits
        // instead split by chunked(6) into "123456" and "7890", and the second row is padded with
        // two spacers.
        MedidasDoTeclado.linhasDeLetras.forEach { linha ->
            LinhaDeTeclas(linha, linha.length, teclado, aoTeclar, habilitado)
        }

        // Each action key uses weight(1f), so Apagar and Limpar share this row equally.
        Row(horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2 - PmSpacing.s1 / 2)) {
            // A tap on Apagar calls aoApagar, and a long press calls aoLimpar, so holding it
            // clears the whole plate.
            TeclaDeAcao("Apagar", habilitado, aoApagar, aoLimpar)
            // Limpar passes aoLimpar for both the tap and the long press, so either gesture
            // clears.
            TeclaDeAcao("Limpar", habilitado, aoLimpar, aoLimpar)
        }
    }
}

/** Uma posição da placa: mostra o caractere ou fica vazia. */
@ComposicaoForaDaCobertura
@Composable
private fun RowScope.Posicao(
    indice: Int,
    caractere: Char?,
    ativa: Boolean,
    habilitada: Boolean,
    aoTocar: () -> Unit,
) {
    // Every position takes an equal share of the row width. The active one has a stronger border
    // in the primary color, and the others have a thin outlineVariant border. The content
    // description is one-based, so index 0 is announced as "Posição 1".
    Box(
        modifier = Modifier
            .weight(1f)
            .heightIn(min = MedidasDoTeclado.alturaDaPosicao)
            .clip(pmShapes.extraSmall)
            .background(MaterialTheme.colorScheme.surface)
            .border(
                width = if (ativa) Bordas.forte else Bordas.fina,
                color = if (ativa) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.outlineVariant,
                shape = pmShapes.extraSmall,
            )
            // A clicked key doesn't keep the keyboard focus, so Enter goes to the screen, not to the key again.
            .focusProperties { canFocus = false }
            .clickable(enabled = habilitada, role = Role.Button, onClick = aoTocar)
            .semantics { contentDescription = "Posição ${indice + 1}" },
        contentAlignment = Alignment.Center,
    ) {
        // A null character becomes an empty string, so an unfilled position keeps its minimum
        // height and shows no text.
        Text(
            text = caractere?.toString().orEmpty(),
            style = PmType.corpo,
            fontWeight = FontWeight.Medium,
            fontSize = MedidasDoTeclado.textoDaPosicao,
        )
    }
}

/**
 * Lays out one row of character keys, each enabled only when habilitado is true and teclado.aceita
 * accepts that character, and a tap sends the character to aoTeclar. When colunas is not larger
 * than teclas.length, repeat gets zero or a negative count and adds no spacer.
 */
@ComposicaoForaDaCobertura
@Composable
private fun LinhaDeTeclas(
    teclas: String,
    colunas: Int,
    teclado: TecladoDePlaca,
    aoTeclar: (Char) -> Unit,
    habilitado: Boolean,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2 - PmSpacing.s1 / 2),
        verticalAlignment = Alignment.Top,
    ) {
        // Each key captures its own character in its lambda, so a tap reports the key that was
        // pressed and not the last one in the row.
        teclas.forEach { tecla ->
            Tecla(
                texto = tecla.toString(),
                habilitada = habilitado && teclado.aceita(tecla),
                aoTocar = { aoTeclar(tecla) },
            )
        }
        // Completa a linha com espaços de mesmo peso, para que as teclas
        // mantenham a largura de uma linha com `colunas` teclas.
        repeat(colunas - teclas.length) { Spacer(Modifier.weight(1f)) }
    }
}

@ComposicaoForaDaCobertura
@Composable
private fun RowScope.Tecla(
    texto: String,
    habilitada: Boolean,
    aoTocar: () -> Unit,
) {
    // A disabled key stays in the layout at 35% opacity so the grid does not shift, and clickable
    // with enabled false ignores taps on it. As in Posicao, the key cannot take focus.
    Box(
        modifier = Modifier
            .weight(1f)
            .heightIn(min = PmSpacing.touchMin)
            .alpha(if (habilitada) 1f else 0.35f)
            .clip(pmShapes.small)
            .background(MaterialTheme.colorScheme.surface)
            .border(Bordas.fina, MaterialTheme.colorScheme.outlineVariant, pmShapes.small)
            .focusProperties { canFocus = false }
            .clickable(enabled = habilitada, role = Role.Button, onClick = aoTocar),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = texto,
            fontSize = MedidasDoTeclado.textoDaTecla,
            style = PmType.corpo,
            fontWeight = FontWeight.Medium,
        )
    }
}

/** Tecla de ação (Apagar/Limpar): toque comum e toque longo. */
@ComposicaoForaDaCobertura
@Composable
private fun RowScope.TeclaDeAcao(
    texto: String,
    habilitada: Boolean,
    aoTocar: () -> Unit,
    aoSegurar: () -> Unit,
) {
    // combinedClickable tells a short tap from a long press and sends them to aoTocar and
    // aoSegurar; when habilitada is false, neither fires. These keys keep full opacity when
    // disabled.
    Box(
        modifier = Modifier
            .weight(1f)
            .heightIn(min = PmSpacing.touchMin)
            .clip(pmShapes.small)
            .background(MaterialTheme.colorScheme.surface)
            .border(Bordas.fina, MaterialTheme.colorScheme.outlineVariant, pmShapes.small)
            .focusProperties { canFocus = false }
            .combinedClickable(
                enabled = habilitada,
                role = Role.Button,
                onLongClick = aoSegurar,
                onClick = aoTocar,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = texto,
            style = PmType.corpo,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Every value other than MERCOSUL gets the label "Antiga".
 */
val FormatoDePlaca.rotulo: String
    get() = if (this == FormatoDePlaca.MERCOSUL) "Mercosul" else "Antiga"

/** Selo de texto com as cores de status informativo. */
@ComposicaoForaDaCobertura
@Composable
fun Selo(texto: String) {
    // The colors come from the LocalPmStatus composition local, not from MaterialTheme, so the
    // badge uses whatever info status colors are provided higher in the tree.
    val status = LocalPmStatus.current
    Text(
        text = texto,
        style = PmType.rotulo,
        color = status.statusInfoOnContainer,
        modifier = Modifier
            .clip(pmShapes.extraLarge)
            .background(status.statusInfoContainer)
            .padding(horizontal = PmSpacing.s3, vertical = PmSpacing.s1),
    )
}
