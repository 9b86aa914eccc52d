package com.normetra.windows.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import com.normetra.operador.saida.DestinoDoCarro
import com.normetra.operador.saida.EtapaDaSaida
import com.normetra.operador.saida.SaidaViewModel
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType
import com.normetra.tema.pmShapes
import com.normetra.ui.Bordas

// Draws the list of options for where the car is parked.
@ComposicaoForaDaCobertura
@Composable
private fun OndeEstaOCarro(
    etapa: EtapaDaSaida.Cobranca,
    saida: SaidaViewModel,
) {
    // The selectable group lets accessibility services present the rows as a single radio group.
    Column(
        modifier             = Modifier.selectableGroup(),
        verticalArrangement  = Arrangement.spacedBy(PmSpacing.s2),
    ) {
        TituloDeSecao("Onde está o carro?")
        // Each destination gets one row. A row shows as chosen only when it equals etapa.destino,
        // so if nothing matches, no row is marked. An empty list shows only the title.
        etapa.destinos.forEach { destino ->
            val escolhido = destino == etapa.destino
            // Modifier order matters here. The clip comes before the background and the
            // selectable, so the fill and the touch ripple follow the rounded shape. The padding
            // comes last, so its space still counts as part of the click area. The minimum height
            // keeps each option at least touch size. While a save is running, choosing another
            // destination is blocked.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = PmSpacing.touchMin)
                    .clip(pmShapes.medium)
                    .background(
                        if (escolhido) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.surface,
                    )
                    .border(
                        width = if (escolhido) Bordas.forte else Bordas.fina,
                        color = if (escolhido) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.outline,
                        shape = pmShapes.medium,
                    )
                    .selectable(
                        selected = escolhido,
                        onClick  = { saida.escolherDestino(destino) },
                        enabled  = !etapa.gravando,
                        role     = Role.RadioButton,
                    )
                    .padding(horizontal = PmSpacing.s4),
                verticalAlignment   = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
            ) {
                // `onClick = null` deixa o `selectable` do Row receber o toque,
                // então a área inteira da opção funciona como alvo de clique.
                RadioButton(
                    selected = escolhido,
                    onClick  = null,
                    enabled  = !etapa.gravando,
                    colors   = coresDoRadioNoItemAtivo(),
                )
                Text(
                    text       = destino.rotulo,
                    style      = PmType.corpo,
                    color      = textoDaOpcao(escolhido),
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
