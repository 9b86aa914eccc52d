package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.font.FontWeight
import com.normetra.operador.consulta.OperadoresDaEstadia
import com.normetra.operador.estorno.EstornoViewModel
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType

@ComposicaoForaDaCobertura
@Composable
private fun Operadores(
    operadores: OperadoresDaEstadia?,
    comSaida: Boolean,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(PmSpacing.s6)) {
        Dado("Entrada por", operadores?.entradaPor ?: "—")
        // When comSaida is false the exit column is left out entirely rather than dashed. A null
        // operadores or a null name shows a dash.
        if (comSaida) Dado("Saída por", operadores?.saidaPor ?: "—")
    }
}

/** Um rótulo sobre o seu dado. */
@ComposicaoForaDaCobertura
@Composable
private fun Dado(
    rotulo: String,
    valor: String,
) {
    Column {
        Rotulo(rotulo)
        Text(
            valor,
            style = PmType.corpo.tabular(),
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** O painel de estorno. */
@ComposicaoForaDaCobertura
@Composable
fun Estorno(
    estorno: EstornoViewModel,
    aoFechar: () -> Unit,
) {
    // Collecting here recomposes the panel each time the view model emits a new state.
    val estado by estorno.estado.collectAsState()

    Painel {
        // this is the Painel content receiver, handed on explicitly.
        conteudoDoEstorno(estorno, aoFechar, estado, this)
    }
}
