/*
 * Draws a plate-shaped card: a column whose width comes from the size, clipped to rounded corners,
 * with a dark border and light background. It stacks a blue header band with a fixed label above a
 * single line showing the given text. Every dimension comes from the chosen TamanhoDePlaca, which
 * defaults to MEDIA. The corner radius, border width and font sizes therefore change together.
 */
package com.normetra.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmPalette
import com.normetra.tema.PmType

@ComposicaoForaDaCobertura
@Composable
fun Placa(
    texto: String,
    tamanho: TamanhoDePlaca = TamanhoDePlaca.MEDIA,
) {
    // One shape feeds both clip and border, so the outline follows the same corners that cut the
    // background.
    val forma = RoundedCornerShape(tamanho.raio)

    Column(
        modifier = Modifier
            .width(tamanho.largura)
            .clip(forma)
            .border(tamanho.borda, PmPalette.neutro950, forma)
            .background(PmPalette.neutro0),
    ) {
        // Faixa azul do cabeçalho da placa com o rótulo oficial do país.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(tamanho.alturaDaFaixa)
                    .background(PmPalette.Azul700),
            contentAlignment = Alignment.Center,
        ) {
            // The explicit fontSize overrides whatever size the rotulo style carries, so the label
            // scales with the plate size.
            Text(
                text = "BRASIL",
                color = PmPalette.neutro0,
                fontSize = tamanho.textoDaFaixa,
                fontWeight = FontWeight.Bold,
                style = PmType.rotulo,
            )
        }

        // Número da placa, numa só linha, com fonte reduzida até caber.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(tamanho.alturaDoNumero)
                    .padding(horizontal = tamanho.borda),
            contentAlignment = Alignment.Center,
        ) {
            // StepBased tries sizes from textoDoNumero down to menorTextoDoNumero and keeps the
            // largest that fits one line. Text still too long at the minimum size is cut at the
            // edge by the default overflow. Clearing lineHeight lets the line height follow the
            // chosen font size instead of the style's fixed value.
            Text(
                text = texto,
                color = PmPalette.neutro950,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = tamanho.menorTextoDoNumero,
                    maxFontSize = tamanho.textoDoNumero,
                ),
                maxLines = 1,
                style = PmType.placa.copy(lineHeight = TextUnit.Unspecified),
            )
        }
    }
}
