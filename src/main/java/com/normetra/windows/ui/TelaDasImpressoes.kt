/*
 * Shows the print requests that phones sent to this computer, read from the
 * ImpressoesRecebidasViewModel state, inside the unit's standard screen frame. The main composable
 * collects that state and draws filter buttons that call back into the view model. It then draws a
 * header row and one LinhaDaImpressao per entry. Every header and row cell goes through Coluna
 * with one of the shared weight constants, so a column's width comes from the same number in both
 * places. Situacao turns the print outcome into a coloured pill taken from LocalPmStatus.
 */
package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.normetra.operador.impressao.ImpressaoRecebida
import com.normetra.operador.impressao.ImpressoesRecebidasViewModel
import com.normetra.operador.impressao.SituacaoDaImpressao
import com.normetra.operador.navegacao.Tela
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.LocalPmStatus
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType

// A largura de cada coluna do cabeçalho e de cada linha sai da mesma peça
// ÚNICA, com os mesmos pesos.

/**
 * Os pesos repartem a largura inteira da tela e dão à situação a maior fatia.
 */
private const val PESO_DO_QUANDO = 1.4f
/**
 * The six weights add up to 7.7. After padding and gaps are taken out, the situation column gets
 * 2/7.7 of the row, about 26%, and the plate column gets 1/7.7, about 13%. Changing one weight
 * here moves the header and every row together.
 */
private const val PESO_DA_PLACA = 1f
private const val PESO_DO_TICKET = 1.1f
private const val PESO_DO_CELULAR = 1.3f
private const val PESO_DO_CAMINHO = 0.9f
private const val PESO_DA_SITUACAO = 2f

/**
 * Draws the whole screen from one snapshot of the view model state. A filter tap goes to the view
 * model, and the marked button and the rows change only when it emits a new state.
 */
@ComposicaoForaDaCobertura
@Composable
fun TelaDasImpressoes(
    moldura: MolduraDaUnidade,
    tela: Tela.Impressoes,
    impressoes: ImpressoesRecebidasViewModel,
) {
    val imp by impressoes.estado.collectAsState()
    TelaDaUnidade(
        moldura = moldura,
        tela = tela,
        titulo = "Impressões",
    ) {
        TituloDeSecao("Pedidos dos celulares")
        Text(
            text =
                "Os tickets que os celulares mandaram imprimir neste computador, " +
                    "pela rede local ou pela internet, e os pedidos recusados antes " +
                    "da impressora.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = PmType.corpo,
        )

        // Um botão por opção de filtro; a opção marcada aparece como botão primário.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2),
            verticalAlignment = Alignment.Top,
        ) {
            // Every button has weight 1, so the options share the row equally. With four options,
            // each gets a quarter of the width left after the three PmSpacing.s2 gaps.
            for (opcao in imp.filtros) {
                // Tapping the option that is already marked still calls filtrar with the same
                // filter. The primary style follows the marcado flag that comes back in the state,
                // not the tap itself.
                if (opcao.marcado) {
                    BotaoPrimario(
                        texto = opcao.rotulo,
                        aoTocar = { impressoes.filtrar(opcao.filtro) },
                        modifier = Modifier.weight(1f),
                    )
                } else {
                    BotaoSecundario(
                        texto = opcao.rotulo,
                        aoTocar = { impressoes.filtrar(opcao.filtro) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }

        // =====================================================================
        // CABEÇALHO E CORPO COMPARTILHAM A MESMA PEÇA DE COLUNA
        // =====================================================================
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = PmSpacing.s2),
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s4),
            verticalAlignment = Alignment.Top,
        ) {
            // Header cells use the same weight constants, in the same order, as LinhaDaImpressao.
            // They line up with the rows only while LinhaDeLista lays out its row with the same
            // horizontal padding and spacing as this header row.
            Coluna(PESO_DO_QUANDO) {
                Text(
                    text = "Quando",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold,
                    style = PmType.corpoSm,
                )
            }
            Coluna(PESO_DA_PLACA) {
                Text(
                    text = "Placa",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold,
                    style = PmType.corpoSm,
                )
            }
            Coluna(PESO_DO_TICKET) {
                Text(
                    text = "Ticket",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold,
                    style = PmType.corpoSm,
                )
            }
            Coluna(PESO_DO_CELULAR) {
                Text(
                    text = "De qual celular",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold,
                    style = PmType.corpoSm,
                )
            }
            Coluna(PESO_DO_CAMINHO) {
                Text(
                    text = "Como veio",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold,
                    style = PmType.corpoSm,
                )
            }
            Coluna(PESO_DA_SITUACAO) {
                Text(
                    text = "Situação na impressora",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold,
                    style = PmType.corpoSm,
                )
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline)

        // The empty message appears under the divider only when the state provides one. It does
        // not hide the loop below, so if both vazio and linhas are filled, both show.
        imp.vazio?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = PmType.corpo,
            )
        }
        for (linha in imp.linhas) {
            LinhaDaImpressao(linha)
        }
    }
}

/**
 * Draws one received print as a list line. Coluna needs a RowScope, which the content block of
 * LinhaDeLista supplies. The cells must keep the header's order for the columns to match.
 */
@ComposicaoForaDaCobertura
@Composable
private fun LinhaDaImpressao(linha: ImpressaoRecebida) {
    LinhaDeLista {
        Coluna(PESO_DO_QUANDO) {
            Text(text = linha.quando, style = tabular(PmType.corpo))
        }
        Coluna(PESO_DA_PLACA) {
            Text(
                text = linha.placa,
                fontWeight = FontWeight.SemiBold,
                style = PmType.corpo,
            )
        }
        Coluna(PESO_DO_TICKET) {
            Text(text = linha.ticket, style = PmType.codigo)
        }
        Coluna(PESO_DO_CELULAR) {
            Text(text = linha.celular, style = PmType.corpo)
        }
        Coluna(PESO_DO_CAMINHO) {
            Text(text = linha.caminho, style = PmType.corpo)
        }
        Coluna(PESO_DA_SITUACAO) {
            Column(
                verticalArrangement = Arrangement.spacedBy(PmSpacing.s1),
                horizontalAlignment = Alignment.Start,
            ) {
                // The pill is stacked above the reason, which shows in smaller muted text. When
                // motivo is null, only the pill is shown.
                Situacao(linha.situacao)
                linha.motivo?.let {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = PmType.corpoSm,
                    )
                }
            }
        }
    }
}

/**
 * A situação do ticket NA impressora, mostrada como pílula com as cores do
 * status correspondente.
 */
@ComposicaoForaDaCobertura
@Composable
private fun Situacao(situacao: SituacaoDaImpressao) {
    // Colours come from LocalPmStatus rather than the Material colour scheme, so they follow
    // whatever status palette is provided higher in the tree.
    val status = LocalPmStatus.current
    // Each of the four constants maps to a container and on-container pair from one status family:
    // printed to success, not printed to error, refused to alert, and ignored to offline. A new
    // constant needs its own branch here to get a pill.
    when (situacao) {
        SituacaoDaImpressao.IMPRESSA ->
            PilulaDeStatus(
                texto = situacao.rotulo,
                fundo = status.statusSucessoContainer,
                cor = status.statusSucessoOnContainer,
            )
        SituacaoDaImpressao.NAO_IMPRESSA ->
            PilulaDeStatus(
                texto = situacao.rotulo,
                fundo = status.statusErroContainer,
                cor = status.statusErroOnContainer,
            )
        SituacaoDaImpressao.RECUSADA ->
            PilulaDeStatus(
                texto = situacao.rotulo,
                fundo = status.statusAlertaContainer,
                cor = status.statusAlertaOnContainer,
            )
        SituacaoDaImpressao.IGNORADA ->
            PilulaDeStatus(
                texto = situacao.rotulo,
                fundo = status.statusOfflineContainer,
                cor = status.statusOfflineOnContainer,
            )
    }
}

/**
 * Uma célula da tabela com o peso de coluna, usada tanto pelo cabeçalho
 * quanto por [LinhaDaImpressao].
 */
@ComposicaoForaDaCobertura
@Composable
private fun RowScope.Coluna(
    peso: Float,
    conteudo: @Composable () -> Unit,
) {
    // The weight gives the cell its share of the row width. TopStart keeps short content at the
    // top left, so cells of different heights share the top edge, in the same way as the header
    // row's Alignment.Top.
    Box(
        modifier = Modifier.weight(peso),
        contentAlignment = Alignment.TopStart,
    ) {
        conteudo()
    }
}
