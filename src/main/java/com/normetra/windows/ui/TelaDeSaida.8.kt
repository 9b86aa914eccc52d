package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.normetra.operador.saida.EtapaDaSaida
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.LocalPmStatus
import com.normetra.tema.PmType

// Shows the change owed on a charge, or a "Falta" label with the amount
// still missing when no change is known.

@ComposicaoForaDaCobertura
@Composable
private fun Troco(etapa: EtapaDaSaida.Cobranca) {
    val troco = etapa.troco
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label, amount and color all depend on troco being null, so they must change
        // together.
        Text(
            text = if (troco == null) "Falta" else "Troco",
            modifier = Modifier.weight(1f),
            style = PmType.titulo3,
        )
        // With no change known, the amount is total minus what was received, in cents: a total of
        // 5000 with 3000 received shows 2000.
        ValorEmReais(
            centavos = troco ?: (etapa.total - etapa.recebido.centavos),
            estilo = PmType.valor,
            cor = when {
                // When no change is known yet, we show the amount missing.
                troco == null -> MaterialTheme.colorScheme.onSurfaceVariant
                else -> LocalPmStatus.current.statusSucessoText
            },
        )
    }
}
