package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.normetra.operador.consulta.VeiculoNoPatio
import com.normetra.operador.estadia.MudancaPossivel
import com.normetra.operador.navegacao.NavegacaoDoOperador
import com.normetra.operador.vistoria.EstadiaDaVistoria
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing

/** Ações da estadia de um veículo no pátio e, logo abaixo delas, o painel aberto por uma delas. */
@ComposicaoForaDaCobertura
@Composable
fun AcoesDaEstadiaNaConsulta(
    estadia: VeiculoNoPatio,
    navegacao: NavegacaoDoOperador,
    /** Desenhado dentro da linha: `weight` pertence à linha. */
    pedirRetirada: @Composable (Modifier) -> Unit,
    acoes: AcoesDaEstadia,
    vistorias: List<EstadiaDaVistoria>,
    aoAbrirVistoria: (EstadiaDaVistoria) -> Unit,
    editaFormaDePagamento: Boolean = false,
) {
    val estadiaId = estadia.estadiaId
    // This scope is cancelled when this composable leaves composition, so work that the panels
    // start through it stops with it.
    val escopo = rememberCoroutineScope()
    // Chaveado pela estadia: trocou de veículo, nenhum painel fica aberto.
    var aberto by remember(estadiaId) { mutableStateOf<PainelDaEstadia?>(null) }
    // Fecha o painel aberto e relê a estadia.
    val fecharEReler: () -> Unit = {
        aberto = null
        acoes.reler()
    }
    BotaoPrimario("Registrar saída", onClick = { navegacao.abrirSaida(estadiaId) })
    Row(
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.S3),
        verticalAlignment = Alignment.Top,
    ) {
        BotaoSecundario(
            "Reimprimir ticket",
            onClick = { aberto = PainelDaEstadia.REIMPRESSAO },
            modifier = Modifier.weight(1f),
        )
        // Só aparece quando há vistorias.
        if (vistorias.isNotEmpty()) {
            BotaoSecundario(
                "Vistoria",
                onClick = { aberto = PainelDaEstadia.VISTORIAS },
                modifier = Modifier.weight(1f),
            )
        }
    }
    // Só quando a estadia diz que emite recibo.
    if (estadia.emiteRecibo) {
        BotaoSecundario(
            "Imprimir recibo",
            onClick = { aberto = PainelDaEstadia.RECIBO },
            modifier = Modifier.fillMaxWidth(),
        )
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.S3),
        verticalAlignment = Alignment.Top,
    ) {
        BotaoSecundario(
            "Editar",
            onClick = { aberto = PainelDaEstadia.EDITAR },
            modifier = Modifier.weight(1f),
        )
        BotaoSecundario(
            "Cancelar estadia",
            onClick = { aberto = PainelDaEstadia.CANCELAMENTO },
            modifier = Modifier.weight(1f),
        )
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.S3),
        verticalAlignment = Alignment.Top,
    ) {
        BotaoSecundario(
            "Ver no mapa",
            onClick = { navegacao.abrirMapa(estadia.vagaId) },
            modifier = Modifier.weight(1f),
        )
        // The Row's weight is applied by the caller inside pedirRetirada, as the parameter's doc
        // says.
        pedirRetirada(Modifier.weight(1f))
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.S3),
        verticalAlignment = Alignment.Top,
    ) {
        BotaoSecundario(
            "Adicionar serviço",
            onClick = { aberto = PainelDaEstadia.SERVICO },
            modifier = Modifier.weight(1f),
        )
        BotaoSecundario(
            "Estornar pagamento",
            onClick = { aberto = PainelDaEstadia.ESTORNO },
            modifier = Modifier.weight(1f),
        )
    }
    // This button is hidden by default, since editaFormaDePagamento is false unless the caller
    // passes true.
    if (editaFormaDePagamento) {
        BotaoSecundario(
            "Editar forma de pagamento",
            onClick = { aberto = PainelDaEstadia.FORMA_DE_PAGAMENTO },
            modifier = Modifier.fillMaxWidth(),
        )
    }
    // Only one panel is open at a time, and it is drawn under every button row and above the
    // divider. Picking another action replaces whatever panel was open.
    when (aberto) {
        null -> Unit
        // Its buttons swap this panel for a sub-panel. Those sub-panels close through
        // fecharEReler, which sets aberto to null rather than back to EDITAR.
        PainelDaEstadia.EDITAR -> {
            Painel {
                Cabecalho("Editar", onVoltar = { aberto = null })
                BotaoSecundario(
                    "Corrigir placa",
                    onClick = { aberto = PainelDaEstadia.CORRECAO },
                    modifier = Modifier.fillMaxWidth(),
                )
                BotaoSecundario(
                    "Mudar de vaga",
                    onClick = { aberto = PainelDaEstadia.TROCA_DE_VAGA },
                    modifier = Modifier.fillMaxWidth(),
                )
                BotaoSecundario(
                    "Marca, modelo e cor",
                    onClick = { aberto = PainelDaEstadia.EDICAO_DA_ENTRADA },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        PainelDaEstadia.CANCELAMENTO -> {
            // Each branch holds its own remembered object. When the branch leaves composition,
            // that object is forgotten, so reopening the panel builds a new one. The estadiaId key
            // also rebuilds it if the vehicle changes while the panel is open.
            val mudanca = remember(estadiaId) { acoes.criarMudanca(escopo, estadiaId) }
            PainelDaMudanca(mudanca, somente = MudancaPossivel.CANCELAR, aoFechar = fecharEReler)
        }
        PainelDaEstadia.EVASAO -> {
            // This uses the same creator as cancellation but a separate instance. It is limited to
            // MARCAR_EVASAO, so the two panels never share a mudanca.
            val mudanca = remember(estadiaId) { acoes.criarMudanca(escopo, estadiaId) }
            PainelDaMudanca(mudanca, somente = MudancaPossivel.MARCAR_EVASAO, aoFechar = fecharEReler)
        }
        PainelDaEstadia.EDICAO_DA_ENTRADA -> {
            // criarEdicao returns a pair whose two parts are passed to the panel as they are.
            val (edicao, escolhas) = remember(estadiaId) { acoes.criarEdicao(escopo, estadiaId) }
            PainelDaEdicaoDaEntrada(edicao, escolhas, aoFechar = fecharEReler)
        }
        PainelDaEstadia.CORRECAO -> {
            val correcao = remember(estadiaId) { acoes.criarCorrecao(escopo, estadiaId) }
            PainelDaCorrecao(correcao, aoFechar = fecharEReler)
        }
        PainelDaEstadia.TROCA_DE_VAGA -> {
            val troca = remember(estadiaId) { acoes.criarTroca(escopo, estadiaId) }
            PainelDaTrocaDeVaga(troca, aoFechar = fecharEReler)
        }
        PainelDaEstadia.REIMPRESSAO -> {
            val reimpressao = remember(estadiaId) { acoes.criarReimpressao(escopo, estadiaId) }
            // Closing clears only the panel and skips acoes.reler(), unlike the panels that use
            // fecharEReler.
            PainelDaReimpressao(
                reimpressao,
                aoFechar = { aberto = null },
            )
        }
        PainelDaEstadia.RECIBO -> {
            val recibo = remember(estadiaId) { acoes.criarRecibo(escopo, estadiaId) }
            // As with reimpression, closing here does not reread the estadia.
            PainelDoRecibo(recibo, aoFechar = { aberto = null })
        }
        PainelDaEstadia.SERVICO -> {
            val servico = remember(estadiaId) { acoes.criarServico(escopo, estadiaId) }
            PainelDoServicoDaEstadia(servico, aoFechar = fecharEReler)
        }
        PainelDaEstadia.ESTORNO -> {
            val estorno = remember(estadiaId) { acoes.criarEstorno(escopo, estadiaId) }
            Estorno(estorno, aoFechar = fecharEReler)
        }
        PainelDaEstadia.FORMA_DE_PAGAMENTO -> {
            val formaDePagamento = remember(estadiaId) { acoes.criarFormaDePagamento(escopo, estadiaId) }
            PainelDaFormaDePagamento(formaDePagamento, aoFechar = fecharEReler)
        }
        PainelDaEstadia.VISTORIAS -> {
            EscolhaDaVistoria(
                vistorias = vistorias,
                aoAbrirVistoria = { vistoria ->
                    aberto = null
                    aoAbrirVistoria(vistoria)
                },
                aoFechar = { aberto = null },
            )
        }
    }
    // The "Marcar evasão" button sits below the divider, but its EVASAO panel is drawn above it,
    // in the same slot as the other panels.
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    BotaoTerciario(
        "Marcar evasão",
        onClick = { aberto = PainelDaEstadia.EVASAO },
    )
}
