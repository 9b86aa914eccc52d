package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.normetra.operador.caixa.EstadoDoCaixa
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType
import com.normetra.tema.localPmStatus

/**
 * Painel do caixa da unidade aberto: pílula de status, rótulo do caixa (quando houver),
 * horário de abertura, fundo de troco e o aviso de que o fechamento é feito no painel.
 */
@ComposicaoForaDaCobertura
@Composable
private fun CaixaDaUnidadeAberto(estado: EstadoDoCaixa) {
    // Success colours come from the composition-local status palette.
    val status = localPmStatus.current
    Painel {
        PilulaDeStatus(
            texto = "Caixa da unidade aberto",
            container = status.statusSucessoContainer,
            conteudo = status.statusSucessoOnContainer,
        )
        // The unit's cash label is shown only when present; nothing takes its place otherwise.
        estado.caixaDaUnidade?.let { Text(it, fontWeight = FontWeight.Medium, style = PmType.corpo) }
        Row(
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s6),
        ) {
            Column {
                Rotulo("Abertura")
                // A missing opening time renders as empty text, so the "Abertura" label stays in
                // place beside the change fund.
                Text(estado.abertoEm ?: "", style = PmType.corpo.tabular())
            }
            Column {
                Rotulo("Fundo de troco")
                // A missing change fund is shown as zero rather than hiding the column.
                ValorEmReais((estado.fundoDeTroco ?: 0L), PmType.corpo)
            }
        }
        Text(
            "O caixa da unidade é fechado no painel, em Caixas.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = PmType.corpoSm,
        )
    }
}
