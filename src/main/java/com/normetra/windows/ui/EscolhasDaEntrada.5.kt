package com.normetra.windows.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.normetra.operador.entrada.EscolhasDaEntradaViewModel
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType
import com.normetra.ui.Bordas

/**
 * Modifier order matters: clip precedes background so the fill is rounded, and clickable precedes
 * padding so the padded area is also tappable. When habilitada is false taps are ignored, but
 * colours still follow only marcada.
 */
@ComposicaoForaDaCobertura
@Composable
private fun OpcaoEmPilula(
    texto: String,
    marcada: Boolean,
    habilitada: Boolean,
    aoTocar: () -> Unit,
) {
    // Pílula arredondada, com borda mais forte quando marcada.
    Text(
        text = texto,
        color = if (marcada) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface,
        modifier = Modifier
            .heightIn(min = PmSpacing.touchMin)
            .clip(CircleShape)
            .background(if (marcada) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface)
            .border(
                if (marcada) Bordas.forte else Bordas.fina,
                if (marcada) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                CircleShape,
            )
            .clickable(enabled = habilitada, onClick = aoTocar)
            .padding(horizontal = PmSpacing.s4, vertical = PmSpacing.s3),
        style = PmType.corpo,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
    )
}

@ComposicaoForaDaCobertura
@Composable
private fun Cabecalho(
    titulo: String,
    escolhas: EscolhasDaEntradaViewModel,
    acao: @Composable () -> Unit = {},
) {
    // Título à esquerda, ação opcional e o botão "Fechar" no fim.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all leftover width, pushing the action and "Fechar" to the
        // right edge.
        Text(titulo, Modifier.weight(1f), style = PmType.titulo3)
        // Defaults to an empty lambda, so nothing is drawn when no action is passed.
        acao()
        BotaoTerciario("Fechar", escolhas::fecharPainel)
    }
}
