package com.normetra.windows.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import com.normetra.operador.saida.EtapaDaSaida
import com.normetra.operador.saida.SaidaViewModel
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType
import com.normetra.tema.pmShapes
import com.normetra.ui.Bordas

// Payment-method selector: one selectable option per payment method,
// laid out at most two per row.
@ComposicaoForaDaCobertura
@Composable
private fun FormaDePagamento(
    etapa: EtapaDaSaida.Cobranca,
    saida: SaidaViewModel,
) {
    // selectableGroup lets accessibility services read the options as one radio group.
    Column(
        Modifier.selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(PmSpacing.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        TituloDeSecao("Forma de recebimento")
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2),
            verticalArrangement = Arrangement.spacedBy(PmSpacing.s2),
            maxItemsInEachRow = 2,
        ) {
            etapa.meios.forEach { meio ->
                val escolhida = meio == etapa.meio
                // weight(1f) with at most two per row splits each row evenly. A lone last item, as
                // with three methods, takes the full width. clip comes before background so the
                // fill follows the rounded shape. Padding comes after selectable so the padded
                // area still takes taps.
                val itemDoMeio = Modifier
                    .weight(1f)
                    .heightIn(min = PmSpacing.touchMin)
                    .clip(pmShapes.medium)
                    .background(
                        if (escolhida) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.surface
                    )
                    .border(
                        width = if (escolhida) Bordas.forte else Bordas.fina,
                        color = if (escolhida) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.outline,
                        shape = pmShapes.medium,
                    )
                    .selectable(
                        selected = escolhida,
                        enabled = !etapa.gravando,
                        role = Role.RadioButton,
                        onClick = { saida.escolherMeio(meio) },
                    )
                    .padding(horizontal = PmSpacing.s4)

                Row(
                    itemDoMeio,
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
                ) {
                    // The row owns the click through selectable, so the radio takes no onClick of
                    // its own. Its click target and semantics are not doubled, and a tap anywhere
                    // on the row chooses the method.
                    RadioButton(
                        selected = escolhida,
                        onClick = null,
                        enabled = !etapa.gravando,
                        colors = coresDoRadioNoItemAtivo(),
                    )

                    Text(
                        text = meio.rotulo,
                        color = textoDaOpcao(escolhida),
                        style = PmType.corpo,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}
