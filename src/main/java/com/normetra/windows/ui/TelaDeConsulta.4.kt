package com.normetra.windows.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.normetra.operador.consulta.ConsultaViewModel
import com.normetra.operador.consulta.EstadoDaConsulta
import com.normetra.operador.consulta.OperadoresDaEstadia
import com.normetra.operador.consulta.ResultadoDaConsulta
import com.normetra.operador.consulta.VeiculoNoPatio
import com.normetra.operador.fila.PedidoDeRetiradaViewModel
import com.normetra.operador.vistoria.EstadiaDaVistoria
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmType

@ComposicaoForaDaCobertura
@Composable
private fun NoPatio(estado: EstadoDaConsulta, consulta: ConsultaViewModel) {
    TituloDeSecao("No pátio")

    // With an empty list the message is the only content under the title, and the loop below draws
    // no rows.
    if (estado.noPatio.isEmpty()) {
        Text(
            text = "Nenhum veículo no pátio com o que foi digitado.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = PmType.corpo,
        )
    }

    // Cada linha abre a estadia do item na consulta.
    for (item in estado.noPatio) {
        // Keyed on consulta and item, so each row keeps the same click lambda across
        // recompositions. A new one is made only when either key changes.
        LinhaDeLista(onClick = remember(consulta, item) { { consulta.abrir(item) } }) {
            PlacaComSelo(placa = item.placa, mensalista = item.mensalista)
            Text(
                text = item.entrada,
                // A entrada ocupa o espaço que sobra na linha.
                modifier = Modifier.weight(1f),
                style = PmType.corpo.tabular(),
            )
            Text(text = item.ticket, style = PmType.codigo)
        }
    }
}

/**
 * O resultado da consulta de uma placa: o aviso, a estadia no pátio ou a encerrada, a vistoria
 * aberta e o histórico.
 */
@ComposicaoForaDaCobertura
@Composable
private fun ColumnScope.Resultado(
    moldura: MolduraDaUnidade,
    resultado: ResultadoDaConsulta,
    pedidoDeRetirada: PedidoDeRetiradaViewModel,
    acoes: AcoesDaEstadia,
    vistorias: List<EstadiaDaVistoria>,
    vistoriaAberta: EstadiaDaVistoria?,
    aoAbrirVistoria: (EstadiaDaVistoria?) -> Unit,
    aoNovaConsulta: () -> Unit,
) {
    // The warning, when present, comes before the plate.
    resultado.aviso?.let { AvisoDeAlerta(it) }

    val estadia = resultado.noPatio
    val aEstadia = resultado.encerrada
    // Mensalista se qualquer uma das duas estadias for de mensalista.
    PlacaComSelo(
        placa = resultado.placa,
        mensalista = estadia?.mensalista == true || aEstadia?.mensalista == true,
    )

    // Being in the yard takes priority. The closed stay is shown only when there is no yard stay.
    // If both are null, only the notice appears.
    if (estadia == null) {
        AvisoNeutro("Este veículo não está no pátio da unidade.")
        aEstadia?.let {
            EstadiaEncerrada(
                encerrada = it,
                emiteRecibo = resultado.emiteRecibo,
                editaFormaDePagamento = resultado.editaFormaDePagamento,
                operadores = resultado.operadores,
                acoes = acoes,
                vistorias = vistorias,
                aoAbrirVistoria = aoAbrirVistoria,
            )
        }
    } else {
        EstadiaNoPatio(estadia = estadia, operadores = resultado.operadores)

        AcoesDaEstadiaNaConsulta(
            estadia = estadia,
            navegacao = moldura.navegacao,
            retiradaQuando = {
                PedirRetirada(
                    viewModel = pedidoDeRetirada,
                    estadiaId = estadia.estadiaId,
                    modifier = it,
                )
            },
            acoes = acoes,
            vistorias = vistorias,
            aoAbrirVistoria = aoAbrirVistoria,
            editaFormaDePagamento = resultado.editaFormaDePagamento,
        )
    }

    // The open inspection appears after either branch, whether the vehicle is in the yard or not.
    vistoriaAberta?.let { vistoria ->
        VistoriaOferecida(
            momento = vistoria.momento.titulo,
            vistoria = vistoria,
            pendentesDeFoto = true,
            aoResponder = remember(aoAbrirVistoria) { { respondida: Boolean ->
                // Quando não continua, fecha a vistoria aberta.
                if (!respondida) aoAbrirVistoria(null)
            } },
            acoes = acoes.criarVistoria,
        )
    }

    // The divider, the new-search button and the history always render, after whichever stay was
    // shown.
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    BotaoTerciario("Nova consulta (Esc)", aoNovaConsulta)

    Historico(resultado.historico)
}

/**
 * A estadia de um veículo que está no pátio, mostrada num painel.
 */
@ComposicaoForaDaCobertura
@Composable
private fun EstadiaNoPatio(estadia: VeiculoNoPatio, operadores: OperadoresDaEstadia) {
    Painel {
        conteudoDaEstadiaNoPatio(operadores, estadia)
    }
}
