package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.normetra.operador.consulta.EntradaForaDoAparelho
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType

/**
 * Shows a ticket read by QR whose entry is not on this computer, with its entry value, source
 * device code and alert.
 */
@ComposicaoForaDaCobertura
@Composable fun ForaDoAparelho(entrada: EntradaForaDoAparelho) {
    Painel {
        // Cabeçalho: título + pílula de status.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 1f weight gives the title all width the pill leaves free, so the pill sits at
            // the right edge even though the row arranges from the start.
            TituloDeSecao("Ticket lido pelo QR", Modifier.weight(1f))
            PilulaDeStatus(
                "Fora do computador",
                MaterialTheme.colorScheme.surfaceVariant,
                MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Dados lidos: entrada + aparelho de origem.
        Row(horizontalArrangement = Arrangement.spacedBy(PmSpacing.S8), verticalAlignment = Alignment.Top) {
            // Both columns top-align, so the two labels stay level when one value wraps.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Rotulo("Entrada")
                Text(entrada.entrada, style = PmType.corpo.tabular())
            }
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Rotulo("Aparelho")
                Text(entrada.aparelhoCodigo, style = PmType.codigo)
            }
        }
        // Aviso de alerta da entrada.
        AvisoDeAlerta(entrada.aviso)
    }
}
