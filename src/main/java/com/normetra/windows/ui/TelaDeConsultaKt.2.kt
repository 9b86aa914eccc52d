package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.normetra.operador.consulta.ConsultaViewModel
import com.normetra.operador.consulta.EstadoDaConsulta
import com.normetra.operador.consulta.HistoricoNaTela
import com.normetra.operador.vistoria.EstadiaDaVistoria
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType

/**
 * O histórico de visitas: carregando, indisponível (com a mensagem) ou a lista
 * das visitas anteriores. Sem valor, um traço.
 */
@ComposicaoForaDaCobertura
@Composable
private fun Historico(historico: HistoricoNaTela) {
    // Only a loaded history has its own summary as the title; loading and unavailable states fall
    // back to the fixed heading.
    TituloDeSecao(
        if (historico is HistoricoNaTela.Visitas) historico.resumo else "Histórico de visitas",
    )
    when (historico) {
        HistoricoNaTela.Carregando -> Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
        ) {
            // No progress value is passed, so the indicator spins indefinitely.
            CircularProgressIndicator()
            Text(
                "Buscando o histórico…",
                style = PmType.corpoSm,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        is HistoricoNaTela.Indisponivel -> AvisoNeutro(historico.mensagem)
        is HistoricoNaTela.Visitas -> historico.visitas.forEach { visita ->
            LinhaDeLista {
                // weight(1f) gives the date whatever width the ticket, stay and amount leave.
                Text(
                    visita.data,
                    style = PmType.corpo.tabular(),
                    modifier = Modifier.weight(1f),
                )
                Text(visita.ticket, style = PmType.codigo)
                Text(
                    visita.permanencia,
                    style = PmType.corpo.tabular(),
                )
                // A missing operator shows as a dash on either side, e.g. "Entrada por — · Saída
                // por —".
                Text(
                    "Entrada por ${visita.entradaPor ?: "—"} · Saída por ${visita.saidaPor ?: "—"}",
                    style = PmType.corpoSm,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Dinheiro sempre tabular; sem valor, um traço.
                visita.valor?.let {
                    ValorEmReais(it, PmType.corpo)
                } ?: Text(
                    "—",
                    style = PmType.corpo.tabular(),
                )
            }
        }
    }
}

private fun iniciarNovaConsulta(
    consulta: ConsultaViewModel,
    tecladoAberto: Boolean,
    pediuOTeclado: MutableState<Boolean>,
) {
    // Clears the query first, then decides on the keyboard, so the new query always starts with a
    // fresh keyboard request.
    consulta.novaConsulta()
    // Só pede o teclado se ele ainda não está aberto.
    definirPediuOTeclado(pediuOTeclado, !tecladoAberto)
}

/**
 * Reading value during composition makes the caller recompose when the state changes.
 */
private fun estadoDaConsulta(estado: State<EstadoDaConsulta>): EstadoDaConsulta = estado.value

private fun vistoriaAberta(vistoriaAberta: MutableState<EstadiaDaVistoria>): EstadiaDaVistoria = vistoriaAberta.value

private fun definirVistoriaAberta(vistoriaAberta: MutableState<EstadiaDaVistoria>, vistoria: EstadiaDaVistoria) {
    vistoriaAberta.value = vistoria
}

private fun lerPediuOTeclado(pediuOTeclado: MutableState<Boolean>): Boolean = pediuOTeclado.value

private fun definirPediuOTeclado(pediuOTeclado: MutableState<Boolean>, pediu: Boolean) {
    // When the keyboard is already open this writes false, clearing any earlier request.
    pediuOTeclado.value = pediu
}
