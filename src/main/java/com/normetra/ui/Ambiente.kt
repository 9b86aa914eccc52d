/*
 * Draws a one-line project label as a strip turned to read vertically, centered on the left edge
 * of the space it fills. The text and colour come from the label found for projectId, with versao
 * passed into the text. A layout modifier swaps the measured width and height so that the rotated
 * strip takes up its real footprint.
 */
package com.normetra.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmType

/** Troca largura e altura do conteúdo, centralizando-o, para que ocupe o espaço depois de girado 90°. */
private fun Modifier.vertical() = layout { medivel, restricoes ->
    val colocavel = medivel.measure(restricoes)
    // Reports the size with width and height swapped, then shifts the child so both share one
    // center: a 100×20 child gives a 20×100 box, with the child placed at x = -40, y = 40 and
    // centered at (10, 50).
    layout(colocavel.height, colocavel.width) {
        colocavel.place(
            x = -(colocavel.width - colocavel.height) / 2,
            y = (colocavel.width - colocavel.height) / 2,
        )
    }
}

@ComposicaoForaDaCobertura
@Composable
fun EtiquetaDoAmbiente(
    projectId: String,
    versao: String = "",
    modifier: Modifier = Modifier,
) {
    val etiqueta = EtiquetaDoAmbiente.doProjeto(projectId)

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Background and padding come after the rotation, so they turn with the text and count in
        // the swapped size; the rounded bottom corners end up facing right, away from the edge.
        Text(
            text = etiqueta.texto(versao),
            modifier = Modifier
                .vertical()
                .rotate(-90f)
                .background(
                    color = etiqueta.fundo,
                    shape = RoundedCornerShape(
                        topStart = 0.dp,
                        topEnd = 0.dp,
                        bottomStart = MedidasDaEtiqueta.canto,
                        bottomEnd = MedidasDaEtiqueta.canto,
                    ),
                )
                .padding(
                    horizontal = MedidasDaEtiqueta.horizontal,
                    vertical = MedidasDaEtiqueta.vertical,
                ),
            color = EtiquetaDoAmbiente.textoDaEtiqueta,
            maxLines = 1,
            style = PmType.rotulo.copy(
                fontSize = MedidasDaEtiqueta.fonte,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = MedidasDaEtiqueta.espacamento,
                lineHeight = MedidasDaEtiqueta.fonte,
            ),
        )
    }
}
