/*
 * Maps a connection state to three status colors and draws it in two forms: a compact pill chip
 * and a full-width banner. Both composables read the palette from LocalPmStatus and pass it
 * through coresDa, so they share one color mapping. The chip always draws, while the banner draws
 * only when the state carries an aviso.
 */
package com.normetra.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.normetra.sync.EstadoDaConexao
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.LocalPmStatus
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmStatusColors
import com.normetra.tema.PmType
import com.normetra.tema.pmShapes

/** Escolhe as cores de status (forte, fundo, texto) para cada estado da conexão. */
fun coresDa(
    estado: EstadoDaConexao,
    status: PmStatusColors,
): CoresDaConexao = when (estado) {
    // This when has no else branch, so it must cover every EstadoDaConexao case; adding a new
    // state will not compile until it gets colors here.
    EstadoDaConexao.Online ->
        CoresDaConexao(status.statusSucesso, status.statusSucessoContainer, status.statusSucessoOnContainer)
    is EstadoDaConexao.Sincronizando ->
        CoresDaConexao(status.statusSincronizando, status.statusSincronizandoContainer, status.statusSincronizandoOnContainer)
    is EstadoDaConexao.Offline ->
        CoresDaConexao(status.statusOffline, status.statusOfflineContainer, status.statusOfflineOnContainer)
}

/** Chip compacto com um ponto colorido e o rótulo do estado da conexão. */
@ComposicaoForaDaCobertura
@Composable
fun ChipDeConexao(estado: EstadoDaConexao) {
    // The palette comes from the composition local, so swapping it higher in the tree recolors the
    // chip without changing callers.
    val cores = coresDa(estado, LocalPmStatus.current)
    // The clip comes before the background so the fill takes the pill shape. The padding comes
    // after it, so the padded area is filled too.
    Row(
        modifier = Modifier
            .height(MedidasDaConexao.alturaDoChip)
            .clip(CircleShape)
            .background(cores.fundo)
            .padding(horizontal = PmSpacing.s3 - PmSpacing.s1 / 2),
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s1 + PmSpacing.s1 / 2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // O ponto marca a cor; o rótulo diz o estado em texto.
        Box(
            modifier = Modifier
                .size(MedidasDaConexao.ponto)
                .clip(CircleShape)
                .background(cores.texto),
        )
        // The label is kept to one line so a long label cannot wrap past the chip's fixed height.
        Text(
            text = estado.rotulo,
            color = cores.texto,
            maxLines = 1,
            style = PmType.rotulo,
        )
    }
}

/**
 * Banner com o aviso do estado da conexão; não desenha nada quando o
 * estado não traz aviso.
 */
@ComposicaoForaDaCobertura
@Composable
fun BannerDeConexao(estado: EstadoDaConexao) {
    // Returning here emits nothing, so a state without an aviso takes no space at all.
    val aviso = estado.aviso ?: return
    val cores = coresDa(estado, LocalPmStatus.current)
    // The intrinsic minimum height sizes the row to its tallest child, the text column. That gives
    // the stripe's fillMaxHeight a bounded height to fill. The padding is applied before the width
    // and background, so it acts as an outer margin that stays unfilled.
    Row(
        modifier = Modifier
            .padding(horizontal = PmSpacing.s4)
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clip(pmShapes.small)
            .background(cores.fundo),
    ) {
        // A faixa forte à esquerda, na altura inteira do banner.
        Box(
            modifier = Modifier
                .width(MedidasDaConexao.faixaDoBanner)
                .fillMaxHeight()
                .background(cores.forte),
        )
        Column(
            modifier = Modifier.padding(
                horizontal = PmSpacing.s3,
                vertical = PmSpacing.s2 + PmSpacing.s1 / 2,
            ),
        ) {
            // The title is set in medium weight above the smaller caption line, and both use the
            // same texto color.
            Text(
                text = aviso.titulo,
                color = cores.texto,
                fontWeight = FontWeight.Medium,
                style = PmType.corpoSm,
            )
            Text(
                text = aviso.linha,
                color = cores.texto,
                style = PmType.legenda,
            )
        }
    }
}
