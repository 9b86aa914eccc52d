package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType

// Header of the exit screen: the plate with its monthly-customer badge, next to the ticket code.
@ComposicaoForaDaCobertura
@Composable
private fun Cabecalho(placa: String, ticket: String, mensalista: Boolean) {
    // Vertical centering aligns the plate with the middle of the two-line ticket column rather
    // than its top.
    Row(
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s4),
        verticalAlignment = Alignment.CenterVertically
    ) {
        PlacaComSelo(placa = placa, mensalista = mensalista)
        Column {
            Rotulo("Ticket")
            Text(ticket, style = PmType.codigo)
        }
    }
}

// A label with its value below it, in semibold tabular figures.
@ComposicaoForaDaCobertura
@Composable
private fun Dado(rotulo: String, valor: String) {
    Column {
        Rotulo(rotulo)
        // The explicit fontWeight takes precedence over any weight in the style, so the value is
        // always semibold while the rest of the style still applies.
        Text(valor, style = tabular(PmType.corpo), fontWeight = FontWeight.SemiBold)
    }
}
