package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.normetra.operador.saida.EstadoDaSaidaDeVeiculo
import com.normetra.operador.saida.EtapaDaSaida
import com.normetra.operador.saida.SaidaViewModel
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType
import com.normetra.ui.TecladoDePlacaNaTela

// ===================================================================
// Busca: teclado da placa + leitura de QR + veículos no pátio
// ===================================================================

/**
 * Estado de BUSCA. A saída começa pela placa; o QR do ticket é um atalho
 * ao lado do teclado.
 */
@ComposicaoForaDaCobertura
@Composable
private fun Busca(etapa: EtapaDaSaida.Busca, estado: EstadoDaSaidaDeVeiculo, saida: SaidaViewModel, aoAbrirEstadia: (String) -> Unit) {
    // O teclado fica aberto quando o operador o pede ou quando já há
    // caracteres digitados; ocultá-lo limpa a busca.
    var pediuOTeclado by remember { mutableStateOf(false) }
    // The panel also stays open while any plate character is filled in, so typed input is never
    // hidden unless it is cleared first.
    val tecladoAberto = pediuOTeclado || etapa.teclado.caracteres.any { it != null }

    Text("Digite a placa; com um só veículo encontrado, Enter abre a estadia.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = PmType.corpoSm)

    // Modos lado a lado: teclado da placa e leitura do QR do ticket.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(PmSpacing.s4)) {
        BotaoSecundario(
            if (tecladoAberto) "Ocultar teclado" else "Digitar manualmente a placa",
            onClick = { if (tecladoAberto) saida.limpar(); pediuOTeclado = !tecladoAberto },
            icone = Icones.teclado,
            modifier = Modifier.weight(1f),
        )
        BotaoSecundario("Ler QR do ticket", onClick = saida::lerQR, icone = Icones.qr, modifier = Modifier.weight(1f))
    }

    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(PmSpacing.s6), verticalAlignment = Alignment.Top) {
        // Painel do teclado de placa, visível enquanto o teclado está aberto.
        if (tecladoAberto) {
            // The keyboard and the list each take weight 1f, so they split the row evenly; with
            // the keyboard closed the list fills the whole width.
            Column(Modifier.weight(1f)) {
                TecladoDePlacaNaTela(etapa.teclado, saida::teclar, saida::apagar, saida::limpar, saida::irPara, true)
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(PmSpacing.s2)) {
            TituloDeSecao("No pátio")
            // With an empty result only this message shows, because the forEach below then draws
            // no rows.
            if (estado.encontradas.isEmpty()) {
                Text("Nenhum veículo no pátio com essa placa.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = PmType.corpo)
            }
            estado.encontradas.forEach { item ->
                LinhaDeLista(onClick = { aoAbrirEstadia(item.estadiaId) }) {
                    PlacaComSelo(placa = item.placa, mensalista = item.mensalista)
                    Text(item.entrada, Modifier.weight(1f), style = PmType.corpo.tabular())
                    Text(item.ticket, style = PmType.codigo)
                }
            }
        }
    }
    // The QR reading panel is drawn below the row only while estado.leitura is non-null.
    estado.leitura?.let { leitura -> LeituraDoQRDaSaida(leitura, saida) }
}
