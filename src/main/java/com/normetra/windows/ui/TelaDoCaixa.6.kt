package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.normetra.operador.caixa.EstadoDoCaixa
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.LocalPmStatus
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType

// Panel shown while the cash register is open: status pill, opening time and change fund.
@ComposicaoForaDaCobertura
@Composable
private fun CaixaAberto(estado: EstadoDoCaixa) {
    // Success pill colours come from the composition-local status palette in scope.
    val status = LocalPmStatus.current
    Painel {
        PilulaDeStatus(
            rotulo = "Caixa aberto",
            container = status.statusSucessoContainer,
            aoContainer = status.statusSucessoOnContainer,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.S6),
            verticalAlignment = Alignment.Top,
        ) {
            Column {
                Rotulo(texto = "Abertura")
                // A null opening time renders as empty text, so the "Abertura" label still
                // appears.
                Text(
                    text = estado.abertoEm.orEmpty(),
                    style = tabular(PmType.corpo),
                )
            }
            Column {
                Rotulo(texto = "Fundo de troco")
                // A missing change fund is passed as 0 centavos, so it is shown as a zero amount
                // rather than left out.
                ValorEmReais(valorEmCentavos = estado.fundoDeTroco ?: 0L, PmType.corpo)
            }
        }
    }
}
