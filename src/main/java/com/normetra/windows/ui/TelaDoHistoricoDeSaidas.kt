package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import com.normetra.operador.consulta.DiaDoHistorico
import com.normetra.operador.texto.quantidade
import com.normetra.operador.consulta.EstadoDoHistoricoDeSaidas
import com.normetra.operador.consulta.HistoricoDeSaidasViewModel
import com.normetra.operador.consulta.SaidaNoHistorico
import com.normetra.operador.dinheiro.Reais
import com.normetra.operador.impressao.ReimpressaoDoTicketViewModel
import com.normetra.operador.navegacao.Tela
import com.normetra.operador.recibo.ReciboViewModel
import com.normetra.operador.texto.quantidade
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.LocalPmStatus
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType

import kotlinx.coroutines.CoroutineScope

// O que se mostra no lugar de um dado ausente (veículo, vaga, valor, operador).
private const val SEM_DADO = "—"

// Quantos anos antes de hoje o calendário deixa escolher.
private const val ANOS_NO_CALENDARIO = 5

// Os pesos das colunas da tabela, usados tanto no cabeçalho quanto em cada linha.
private const val PESO_DA_PLACA = 1.1f
/**
 * All of these are relative weights, not widths. Only their ratios matter, so scaling all of them
 * by the same factor changes nothing.
 */
private const val PESO_DO_VEICULO = 1.5f
private const val PESO_DO_HORARIO = 1.3f
private const val PESO_DA_PERMANENCIA = 0.9f
private const val PESO_DA_VAGA = 0.6f
private const val PESO_DO_TICKET = 1.1f
private const val PESO_DO_VALOR = 1.0f
private const val PESO_DA_ACAO = 1.6f

@ComposicaoForaDaCobertura
@Composable
fun TelaDoHistoricoDeSaidas(
    moldura: MolduraDaUnidade,
    tela: Tela.HistoricoDeSaidas,
    historico: HistoricoDeSaidasViewModel,
    // Criam o ViewModel da reimpressão e o do recibo de uma saída; só se monta o da saída aberta.
    criarReimpressao: (CoroutineScope, String) -> ReimpressaoDoTicketViewModel,
    criarRecibo: (CoroutineScope, String) -> ReciboViewModel,
) {
    // collectAsState recomposes the whole screen on every new estado, so the rows, the spinner and
    // the buttons below always reflect the same snapshot.
    val estado by historico.estado.collectAsState()

    // O id da saída cuja reimpressão ou cujo recibo está aberto; nulo quando nenhum.
    var reimprimindo by remember { mutableStateOf<String?>(null) }
    var emitindoRecibo by remember { mutableStateOf<String?>(null) }

    TelaDaUnidade(
        moldura = moldura,
        tela = tela,
        titulo = "Histórico de saídas",
    ) {
        FiltroDePlaca(
            estado,
            historico,
        )
        Dia(
            estado,
            historico,
        )

        // O cabeçalho da tabela, com os mesmos pesos das linhas.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = PmSpacing.s2),
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s4),
        ) {
            // The header must list the columns in the same order and with the same weights as
            // LinhaDaSaida. Entrada and Saída share PESO_DO_HORARIO. The weights add up to 10.4,
            // so Ações gets 1.6/10.4, about 15% of the width left after spacing.
            Coluna(peso = PESO_DA_PLACA) {
                Text(text = "Placa", style = PmType.corpoSm)
            }
            Coluna(peso = PESO_DO_VEICULO) {
                Text(text = "Veículo", style = PmType.corpoSm)
            }
            Coluna(peso = PESO_DO_HORARIO) {
                Text(text = "Entrada", style = PmType.corpoSm)
            }
            Coluna(peso = PESO_DO_HORARIO) {
                Text(text = "Saída", style = PmType.corpoSm)
            }
            Coluna(peso = PESO_DA_PERMANENCIA) {
                Text(text = "Permanência", style = PmType.corpoSm)
            }
            Coluna(peso = PESO_DA_VAGA) {
                Text(text = "Vaga", style = PmType.corpoSm)
            }
            Coluna(peso = PESO_DO_TICKET) {
                Text(text = "Ticket", style = PmType.corpoSm)
            }
            Coluna(peso = PESO_DO_VALOR) {
                Text(text = "Valor", style = PmType.corpoSm)
            }
            Coluna(peso = PESO_DA_ACAO) {
                Text(text = "Ações", style = PmType.corpoSm)
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline)

        // The spinner does not replace the list. Any rows already in estado.saidas are still drawn
        // below it.
        if (estado.carregando) {
            CircularProgressIndicator()
        }

        if (estado.vazio) {
            Text(
                text = estado.semSaidas,
                style = PmType.corpo,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        estado.saidas.forEach { saida ->
            LinhaDaSaida(
                saida = saida,
                aoReimprimir = { reimprimindo = saida.id },
                aoImprimirRecibo = { emitindoRecibo = saida.id },
            )
            // O painel aberto aparece logo abaixo da linha da saída a que se refere.
            if (reimprimindo == saida.id) {
                // The panel is built inside the loop, so it only exists while its saída is in the
                // list shown.
                ReimpressaoDaEstadia(
                    estadiaId = saida.id,
                    criarReimpressao = criarReimpressao,
                    aoFechar = { reimprimindo = null },
                )
            }
            if (emitindoRecibo == saida.id) {
                ReciboDaEstadia(
                    estadiaId = saida.id,
                    criarRecibo = criarRecibo,
                    aoFechar = { emitindoRecibo = null },
                )
            }
        }

        // The retry button appears together with the message, and its presence is what hides
        // "Carregar mais" below.
        estado.erro?.let { mensagem ->
            MensagemDeErro(mensagem)
            BotaoSecundario(
                texto = "Tentar de novo",
                aoTocar = historico::tentarDeNovo,
            )
        }

        // Com erro na tela, o “Carregar mais” não aparece; o caminho é o “Tentar de novo”.
        if (estado.temMais && estado.erro == null) {
            // Disabled while a further page is loading, so repeated taps cannot request the same
            // page twice.
            BotaoSecundario(
                texto = "Carregar mais",
                aoTocar = historico::carregarMais,
                habilitado = !estado.carregandoMais,
            )
        }
    }
}

// A busca pela placa: o campo, o botão de buscar e, com uma busca ativa, o “Limpar busca”.
// O texto de baixo diz o alcance da busca.
@ComposicaoForaDaCobertura
@Composable
private fun FiltroDePlaca(
    estado: EstadoDoHistoricoDeSaidas,
    historico: HistoricoDeSaidasViewModel,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(PmSpacing.s1),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2),
            verticalAlignment = Alignment.Bottom,
        ) {
            // weight(1f) gives the field whatever width the buttons leave. The keyboard action and
            // "Buscar placa" both call buscarPlaca.
            Campo(
                rotulo = "Placa, inteira ou parte dela",
                valor = estado.digitada,
                aoMudar = historico::digitarPlaca,
                modifier = Modifier.weight(1f),
                aoConfirmar = historico::buscarPlaca,
            )
            BotaoSecundario(
                texto = "Buscar placa",
                aoTocar = historico::buscarPlaca,
            )
            // Whether this button shows depends on estado.filtrada, not on whether the field holds
            // text.
            if (estado.filtrada) {
                BotaoTerciario(
                    texto = "Limpar busca",
                    aoTocar = historico::limparPlaca,
                )
            }
        }
        Text(
            text = "A busca pela placa olha o dia escolhido e os 3 dias anteriores.",
            style = PmType.corpoSm,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

// A navegação por dia: anterior, o período com o total de saídas, seguinte (desabilitado
// quando não se pode avançar), o calendário e, fora de hoje, a volta para hoje.
@ComposicaoForaDaCobertura
@Composable
private fun Dia(
    estado: EstadoDoHistoricoDeSaidas,
    historico: HistoricoDeSaidasViewModel,
) {
    var calendarioAberto by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BotaoTerciario(
            texto = "Anterior",
            aoTocar = historico::diaAnterior,
        )
        // This column takes all the middle width, so the period and total sit centred between
        // Anterior and the buttons on the right, whatever their size.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = estado.periodo,
                modifier = Modifier.fillMaxWidth(),
                style = PmType.titulo3,
                textAlign = TextAlign.Center,
            )
            // O total só aparece com o dia carregado e com alguma saída.
            if (!estado.carregando && estado.total > 0) {
                // tabular() keeps the digits at equal width, so the total does not shift as it
                // changes.
                Text(
                    text = quantidade(
                        estado.total,
                        "saída",
                        "saídas",
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    style = tabular(PmType.corpoSm),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // Stays visible but disabled when the ViewModel says the day cannot advance.
        BotaoTerciario(
            texto = "Seguinte",
            aoTocar = historico::diaSeguinte,
            habilitado = estado.podeAvancar,
        )
        BotaoSecundario(
            texto = "Escolher dia",
            aoTocar = { calendarioAberto = true },
        )
        // On another day, "Hoje" goes through the same escolherDia path as a date picked in the
        // calendar.
        if (!estado.ehHoje) {
            BotaoTerciario(
                texto = "Hoje",
                aoTocar = { historico.escolherDia(estado.hoje) },
            )
        }
    }

    if (calendarioAberto) {
        // aoEscolher closes the dialog before asking the ViewModel for the new day, so the dialog
        // never lingers while that day loads.
        CalendarioDoHistorico(
            dia = estado.dia,
            hoje = estado.hoje,
            aoFechar = { calendarioAberto = false },
            aoEscolher = { dia ->
                calendarioAberto = false
                historico.escolherDia(dia)
            },
        )
    }
}

// O calendário que escolhe o dia. O Material 3 trabalha em milissegundos UTC; a conversão
// de e para o dia fica em DiaDoHistorico.
@OptIn(ExperimentalMaterial3Api::class)
@ComposicaoForaDaCobertura
@Composable
private fun CalendarioDoHistorico(
    dia: DiaDoHistorico,
    hoje: DiaDoHistorico,
    aoFechar: () -> Unit,
    aoEscolher: (DiaDoHistorico) -> Unit,
) {
    // The comparison is inclusive, so today itself stays selectable.
    val ate = hoje.emMilissegundosUtc
    // The state is remembered only while the dialog is composed. Closing the dialog drops it, so
    // each opening starts again from the current dia and hoje. With hoje in year Y, yearRange is
    // Y−5..Y, six years in all.
    val estado = rememberDatePickerState(
        initialSelectedDateMillis = dia.emMilissegundosUtc,
        selectableDates = object : SelectableDates {
            // Só até hoje se escolhe.
            override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                utcTimeMillis <= ate
        },
        yearRange = (hoje.data.year - ANOS_NO_CALENDARIO)..hoje.data.year,
    )

    // Tapping outside or pressing back closes the dialog without changing the day.
    DatePickerDialog(
        onDismissRequest = aoFechar,
        confirmButton = {
            BotaoTerciario(
                texto = "Ver este dia",
                aoTocar = {
                    // Sem dia marcado, o botão só fecha o diálogo.
                    val marcado = estado.selectedDateMillis
                    if (marcado != null) {
                        aoEscolher(DiaDoHistorico.deMilissegundosUtc(marcado))
                    } else {
                        aoFechar()
                    }
                },
            )
        },
        dismissButton = {
            BotaoTerciario(
                texto = "Cancelar",
                aoTocar = aoFechar,
            )
        },
    ) {
        // With showModeToggle off, only the calendar grid is offered and the typed-date input mode
        // is hidden.
        DatePicker(state = estado, showModeToggle = false)
    }
}

// Uma passagem pelo pátio: placa e veículo, entrada, saída, permanência, vaga, ticket, valor
// e os botões de impressão. O ID da saída não aparece na tela.
@ComposicaoForaDaCobertura
@Composable
private fun LinhaDaSaida(
    saida: SaidaNoHistorico,
    aoReimprimir: () -> Unit,
    aoImprimirRecibo: () -> Unit,
) {
    val status = LocalPmStatus.current
    LinhaDeLista {
        Coluna(peso = PESO_DA_PLACA) {
            PlacaOuSemPlaca(saida.placa)
        }
        Coluna(peso = PESO_DO_VEICULO) {
            Text(
                text = saida.veiculo ?: SEM_DADO,
                style = PmType.corpo,
            )
        }
        // A entrada e quem a registrou.
        Coluna(peso = PESO_DO_HORARIO) {
            Column(
                verticalArrangement = Arrangement.spacedBy(PmSpacing.s1),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = saida.entrada,
                    style = tabular(PmType.corpo),
                )
                Operador(saida.entradaPor)
            }
        }
        // A saída, quem a confirmou e, se foi o caso, o aviso de evasão.
        Coluna(peso = PESO_DO_HORARIO) {
            Column(
                verticalArrangement = Arrangement.spacedBy(PmSpacing.s1),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = saida.saida,
                    style = tabular(PmType.corpo),
                )
                Operador(saida.saidaPor)
                // The evasion pill sits under the exit time and operator, and only when the saída
                // is marked evadida.
                if (saida.evadida) {
                    PilulaDeStatus(
                        texto = "Evasão",
                        fundo = status.statusAlertaContainer,
                        cor = status.statusAlertaOnContainer,
                    )
                }
            }
        }
        Coluna(peso = PESO_DA_PERMANENCIA) {
            Text(
                text = saida.permanencia,
                style = tabular(PmType.corpo),
            )
        }
        Coluna(peso = PESO_DA_VAGA) {
            Text(
                text = saida.vaga ?: SEM_DADO,
                style = PmType.corpo,
            )
        }
        Coluna(peso = PESO_DO_TICKET) {
            Text(
                text = saida.ticket,
                style = PmType.codigo,
            )
        }
        // O valor e, logo abaixo, os meios com que foi pago.
        Coluna(peso = PESO_DO_VALOR) {
            Column(
                verticalArrangement = Arrangement.spacedBy(PmSpacing.s1),
                horizontalAlignment = Alignment.Start,
            ) {
                // Reais.formatar is only called on a present value. A null valor shows SEM_DADO.
                Text(
                    text = saida.valor?.let(Reais::formatar) ?: SEM_DADO,
                    style = tabular(PmType.corpo),
                )
                // Unlike the other fields, a missing meios line is left out entirely rather than
                // shown as SEM_DADO.
                saida.meios?.let { meios ->
                    Text(
                        text = meios,
                        style = PmType.corpoSm,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        // A reimpressão do ticket e, só nas saídas que emitem recibo, a impressão do recibo,
        // empilhadas.
        Coluna(peso = PESO_DA_ACAO) {
            Column(
                verticalArrangement = Arrangement.spacedBy(PmSpacing.s2),
                horizontalAlignment = Alignment.Start,
            ) {
                BotaoSecundario(
                    texto = "Reimprimir ticket",
                    aoTocar = aoReimprimir,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The receipt button exists only on rows that emit a receipt, so emitindoRecibo is
                // only ever set to the id of such a row.
                if (saida.emiteRecibo) {
                    BotaoSecundario(
                        texto = "Imprimir recibo",
                        aoTocar = aoImprimirRecibo,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

// Quem fez uma etapa, logo abaixo do horário dela; sem nome, mostra SEM_DADO.
@ComposicaoForaDaCobertura
@Composable
private fun Operador(nome: String?) {
    // A missing name still prints the "por" prefix, so the line reads "por —".
    Text(
        text = "por ${nome ?: SEM_DADO}",
        style = PmType.corpoSm,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@ComposicaoForaDaCobertura
@Composable
private fun RowScope.Coluna(
    peso: Float,
    conteudo: @Composable () -> Unit,
) {
    // weight only exists inside a RowScope, which is why Coluna is a RowScope extension. The Box
    // stacks its children on top of each other, so a cell with more than one line wraps them in a
    // Column.
    Box(modifier = Modifier.weight(peso)) {
        conteudo()
    }
}
