package com.normetra.windows.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.LocalPmAcao
import com.normetra.tema.PmType

/**
 * Uma opção dentro da lista aberta: nome à esquerda, detalhe à direita, e um check
 * quando é a escolhida. Toque toda a linha.
 */
@ComposicaoForaDaCobertura
@Composable
fun OpcaoDaLista(
    texto: String,
    marcada: Boolean,
    extra: String?,
    aoTocar: () -> Unit,
) {
    LinhaDeLista(aoTocar) {
        // Weight 1f gives the name all width left after the detail and check, so those stay at the
        // right edge; one line with ellipsis shortens a long name instead of wrapping.
        Text(
            text = texto,
            style = PmType.corpo.tabular(),
            fontWeight = if (marcada) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // With a null detail nothing is drawn and the name keeps the freed width.
        if (extra != null) {
            Text(
                text = extra,
                style = PmType.legenda,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (marcada) {
            // The content description lets screen readers announce the chosen state.
            Icon(
                imageVector = Icones.Confirmado,
                contentDescription = "Escolhida",
                modifier = Modifier.size(MedidasDasEscolhas.icone),
                tint = LocalPmAcao.current.primariaComoTexto,
            )
        }
    }
}

@ComposicaoForaDaCobertura
@Composable
private fun Vazio(texto: String) {
    Text(
        text = texto,
        style = PmType.corpoSm,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
