package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.normetra.operador.saida.EtapaDaSaida
import com.normetra.operador.saida.SaidaViewModel
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.LocalPmStatus
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType

// Lists the payment parts with their removal buttons, the amount still owed,
// the keypad for typed amounts and, when nothing is typed, the change given.
@ComposicaoForaDaCobertura
@Composable
private fun PartesDoPagamento(
    etapa: EtapaDaSaida.Cobranca,
    saida: SaidaViewModel,
) {
    etapa.partes.forEachIndexed { indice, parte ->
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2),
        ) {
            Column(Modifier.weight(1f)) {
                LinhaDeValor(parte.meio.rotulo, parte.valor)
                // A part's change line appears only for a positive troco.
                if (parte.troco > 0L) LinhaDeValor("Troco", parte.troco)
            }
            // Every action here is disabled while gravando is true, so the parts cannot change
            // during a save.
            BotaoTerciario(
                texto = "Remover",
                habilitado = !etapa.gravando,
                acao = remember(saida, indice) { { saida.removerParte(indice) } },
            )
        }
    }
    // Once nothing is owed (restante zero or less), the line is hidden.
    if (etapa.restante > 0L) LinhaDeValor("Falta", etapa.restante, destaque = true)

    if (etapa.digitaValor) {
        TituloDeSecao(
            if (etapa.emDinheiro) "Recebido em dinheiro" else "Valor desta parte",
        )
        ValorEmReais(
            centavos = etapa.recebido.centavos,
            estilo = PmType.valorGrande,
        )
        Text(
            "Digite o valor no teclado; Enter adiciona a parte; Backspace apaga.",
            style = PmType.corpoSm,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        BotaoSecundario(
            texto = "Usar o que falta",
            habilitado = !etapa.gravando,
            acao = remember(saida) { saida::usarORestante },
        )
        TecladoDeValor(
            aoDigitar = remember(saida) { saida::teclarRecebido },
            aoApagar = remember(saida) { saida::apagarRecebido },
            modifier = Modifier.fillMaxWidth(),
            habilitado = !etapa.gravando,
        )
        BotaoSecundario(
            texto = "Adicionar parte (Enter)",
            habilitado = !etapa.gravando,
            acao = remember(saida) { saida::adicionarParte },
            modifier = Modifier.fillMaxWidth(),
        )
    } else {
        // Change is shown only when troco is non-null and above zero; null or zero hides the row.
        etapa.troco?.takeIf { it > 0L }?.let { troco ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Troco", style = PmType.titulo3, modifier = Modifier.weight(1f))
                ValorEmReais(
                    centavos = troco,
                    estilo = PmType.valorGrande,
                    cor = LocalPmStatus.current.statusSucessoText,
                )
            }
        }
    }
}
