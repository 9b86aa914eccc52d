package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.normetra.operador.saida.EtapaDaSaida
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.LocalPmStatus
import com.normetra.tema.PmType

// Draws the charge breakdown section of the exit screen.
@ComposicaoForaDaCobertura
@Composable
private fun ColumnScope.Detalhamento(etapa: EtapaDaSaida.Cobranca) {
    Painel {
        Rotulo("Detalhamento")
        etapa.linhas.forEach { linha -> LinhaDeValor(linha.descricao, linha.valor) }
        etapa.avisoDoMensalista?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = PmType.corpoSm, fontWeight = FontWeight.Medium)
        }
        // Fixed notice text only; the amounts shown are unchanged by it.
        if (etapa.ticketPerdido) {
            Text(
                "Com a penalidade de ticket perdido da tabela.",
                color = LocalPmStatus.current.statusAlertaText,
                style = PmType.corpoSm,
                fontWeight = FontWeight.Medium,
            )
        }
        etapa.avisoDaTabela?.let {
            Text(it, color = LocalPmStatus.current.statusAlertaText, style = PmType.corpoSm, fontWeight = FontWeight.Medium)
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // Reopening lines sit below the divider and after the notices, keeping them apart from the
        // base charge lines.
        etapa.linhasDaReabertura.forEach { linha -> LinhaDeValor(linha.descricao, linha.valor) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the label all leftover width, pushing the amount to the right edge;
            // a long label wraps instead of squeezing it.
            Text(etapa.rotuloDoTotal, style = PmType.titulo3, modifier = Modifier.weight(1f))
            // The total is shown as the step carries it; it is not summed from the lines drawn
            // above.
            ValorEmReais(etapa.total, PmType.valorGrande)
        }
    }
}
