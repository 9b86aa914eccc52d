package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.normetra.operador.dinheiro.Reais
import com.normetra.operador.saida.EtapaDaSaida
import com.normetra.operador.saida.SaidaViewModel
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.LocalPmStatus
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType

/** Dados do veículo + o resumo da cobrança + a seleção de pagamento. */
@ComposicaoForaDaCobertura
@Composable
fun Cobranca(
    etapa: EtapaDaSaida.Cobranca,
    saida: SaidaViewModel,
    /** Conteúdo dos descontos, exibido ao fim da coluna da esquerda. */
    descontos: @Composable () -> Unit,
    /** Conteúdo do pedido de retirada, exibido logo após o botão principal. */
    pedirRetirada: @Composable () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s6),
    ) {
        // Coluna da esquerda — o carro e o que ele deve.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(PmSpacing.s4),
        ) {
            // Alerts appear in a fixed order: ticket notice, one entry per other record, then the
            // reopening notice.
            Cabecalho(etapa.placa, etapa.numeroTicket, etapa.mensalista)
            etapa.avisoDoTicket?.let { AvisoDeAlerta(it) }
            etapa.outrosRegistros.forEach { AvisoDeAlerta(it) }
            etapa.avisoDaReabertura?.let { AvisoDeAlerta(it) }
            if (etapa.treinamento) {
                val status = LocalPmStatus.current
                PilulaDeStatus(
                    "Estadia de treinamento",
                    status.statusTreinamentoContainer,
                    status.statusTreinamentoOnContainer,
                )
            }

            Row(horizontalArrangement = Arrangement.spacedBy(PmSpacing.s6)) {
                Dado("Entrada", etapa.entrada)
                Dado("Saída", etapa.saida)
                Dado("Permanência", etapa.permanencia)
            }

            Detalhamento(etapa)

            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each callback is remembered with saida as the key, so recompositions reuse the
                // same function instance. A new one is created only when the view model changes.
                // The inputs are disabled while a save is in progress.
                Checkbox(
                    checked = etapa.ticketPerdido,
                    onCheckedChange = remember(saida) { saida::marcarTicketPerdido },
                    enabled = !etapa.gravando,
                )
                Text(
                    "Cliente perdeu o ticket (cobra a penalidade da tabela)",
                    style = PmType.corpo,
                )
            }

            descontos()
        }

        // Coluna da direita — o pagamento.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(PmSpacing.s3),
        ) {
            // With a zero total the payment form, the mixed-payment option and the cash keypad are
            // all hidden. The main action button and the vehicle locator below still render, so a
            // free exit is closed with the same button.
            if (etapa.total > 0L) {
                FormaDePagamento(etapa, saida)

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = etapa.misto,
                        onCheckedChange = remember(saida) { saida::usarMisto },
                        enabled = !etapa.gravando,
                    )
                    Text(
                        "Pagamento misto: o cliente paga em mais de uma forma",
                        style = PmType.corpo,
                    )
                }

                // Mixed payment takes precedence over cash. When both flags are set, only the
                // split parts are shown and the cash keypad, suggestions and change stay hidden.
                if (etapa.misto) {
                    PartesDoPagamento(etapa, saida)
                } else if (etapa.emDinheiro) {
                    TituloDeSecao("Recebido em dinheiro")
                    ValorEmReais(etapa.recebido.centavos, PmType.valorGrande)
                    Text(
                        "Digite o valor no teclado; Backspace apaga.",
                        style = PmType.corpoSm,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2),
                        verticalArrangement = Arrangement.spacedBy(PmSpacing.s2),
                    ) {
                        // The key includes the value, so each suggestion button keeps its own
                        // callback. A button whose amount changes gets a fresh one.
                        etapa.sugestoes.forEach { valor ->
                            BotaoSecundario(
                                rotulo = Reais.formatar(valor),
                                onClick = remember(saida, valor) { { saida.usarSugestao(valor) } },
                                enabled = !etapa.gravando,
                            )
                        }
                    }
                    TecladoDeValor(
                        onTecla = remember(saida) { saida::teclarRecebido },
                        onApagar = remember(saida) { saida::apagarRecebido },
                        enabled = !etapa.gravando,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Troco(etapa)
                }
            }

            // The locator depends only on the known destinations, not on the total, so it also
            // appears on free exits.
            if (etapa.destinos.isNotEmpty()) {
                OndeEstaOCarro(etapa, saida)
            }

            etapa.erro?.let { MensagemDeErro(it) }

            BotaoPrimario(
                rotulo = "${etapa.rotuloDaAcao} (Enter)",
                onClick = remember(saida) { saida::receber },
                gravando = etapa.gravando,
                habilitado = true,
            )
            pedirRetirada()
            BotaoTerciario(
                "Voltar à busca (Esc)",
                onClick = remember(saida) { saida::voltarABusca },
                enabled = !etapa.gravando,
            )
        }
    }
}
