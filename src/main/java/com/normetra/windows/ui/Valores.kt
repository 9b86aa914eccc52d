package com.normetra.windows.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

import com.normetra.operador.dinheiro.Reais
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType
import com.normetra.tema.pmShapes
import com.normetra.windows.MedidasForaDaCobertura

/**
 * Na memória, o valor é inteiro em centavos ([Long]). Nunca [Double]/[Float].
 * Tudo aqui aceita/entrega centavos; a conversão para "1,40" acontece só na borda (tela).
 *
 * Devolve o estilo com dígitos de largura fixa ("tnum").
 */
@MedidasForaDaCobertura
fun tabular(estilo: TextStyle): TextStyle =
    estilo.copy(fontFeatureSettings = "tnum")

/**
 * O valor em si. Dígitos sempre do mesmo tamanho.
 */
@ComposicaoForaDaCobertura
@Composable
fun ValorEmReais(
    centavos: Long,
    estilo: TextStyle = PmType.valor,
    modifier: Modifier = Modifier,
    cor: Color = MaterialTheme.colorScheme.onSurface,
) {
    Text(
        text = Reais.formatar(centavos),
        modifier = modifier,
        color = cor,
        style = tabular(estilo),
    )
}

/**
 * Uma linha da composição: rótulo à esquerda, valor à direita.
 */
@ComposicaoForaDaCobertura
@Composable
fun LinhaDeValor(
    rotulo: String,
    centavos: Long,
    destaque: Boolean = false,
) {
    val peso = if (destaque) FontWeight.SemiBold else FontWeight.Normal
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weight lets the label take the leftover width, which pushes the value to the right
        // edge.
        Text(text = rotulo, style = PmType.corpo, fontWeight = peso, modifier = Modifier.weight(1f))
        // The value gets the same weight as the label, in the body style instead of the default
        // PmType.valor.
        ValorEmReais(centavos, PmType.corpo.copy(fontWeight = peso))
    }
}

/**
 * Teclado numérico próprio para campos de valor: uma linha de teclas por item de
 * [MedidasDoValor.linhas] e uma linha final com "00", "0" e apagar.
 */
@ComposicaoForaDaCobertura
@Composable
fun TecladoDeValor(
    aoTeclar: (Char) -> Unit,
    aoApagar: () -> Unit,
    modifier: Modifier = Modifier,
    habilitado: Boolean = true,
) {
    Column(
        modifier = modifier
            .clip(pmShapes.large)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(PmSpacing.s2),
        verticalArrangement = Arrangement.spacedBy(PmSpacing.s2),
    ) {
        MedidasDoValor.linhas.forEach { linha ->
            Row(horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2)) {
                linha.forEach { digito ->
                    val aoTocarDigito = remember(aoTeclar, digito) { { aoTeclar(digito) } }
                    Tecla(habilitado = habilitado, aoTocar = aoTocarDigito) {
                        TextoDaTecla("$digito")
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2)) {
            // The "00" key sends two separate '0' keystrokes, so the receiver needs no special
            // case for it. Both calls always run, even if the first one is rejected.
            val aoTocarZeroZero = remember(aoTeclar) { { aoTeclar('0'); aoTeclar('0') } }
            Tecla(habilitado = habilitado, aoTocar = aoTocarZeroZero) { TextoDaTecla("00") }
            val aoTocarZero = remember(aoTeclar) { { aoTeclar('0') } }
            Tecla(habilitado = habilitado, aoTocar = aoTocarZero, conteudo = { TextoDaTecla("0") })
            // aoApagar takes no argument, so it is passed as is, without a wrapping lambda.
            Tecla(habilitado = habilitado, aoTocar = aoApagar, conteudo = { TextoDaTecla("⌫") })
        }
    }
}

@ComposicaoForaDaCobertura
@Composable
internal fun TextoDaTecla(texto: String) {
    Text(
        text = texto,
        style = tabular(PmType.corpo),
        fontSize = MedidasDoValor.textoDaTecla,
    )
}

@ComposicaoForaDaCobertura
@Composable
private fun RowScope.Tecla(
    habilitado: Boolean,
    aoTocar: () -> Unit,
    conteudo: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier
            .weight(1f)
            .height(PmSpacing.touchMin)
            .clip(pmShapes.medium)
            .background(MaterialTheme.colorScheme.surface)
            // A clicked key doesn't keep the keyboard focus, so Enter goes to the screen, not to the key again.
            .focusProperties { canFocus = false }
            .clickable(enabled = habilitado, onClick = aoTocar),
        contentAlignment = Alignment.Center,
        content = { conteudo() },
    )
}
