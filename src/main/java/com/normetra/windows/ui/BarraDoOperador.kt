/*
 * Draws the top bar of the operator screens: the brand monogram, the network name over the current
 * action, a connection chip and an exit button, then a connection banner, an optional exit error
 * and a divider. It collects two flows, the connection state from IndicadorDeConexao and the exit
 * state from NavegacaoDoOperador, and recomposes when either changes. The exit button and the
 * error line both follow the exit state.
 */
package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.text.style.TextOverflow
import com.normetra.operador.navegacao.EstadoDaSaida
import com.normetra.operador.navegacao.NavegacaoDoOperador
import com.normetra.sync.IndicadorDeConexao
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType
import com.normetra.ui.BannerDeConexao
import com.normetra.ui.ChipDeConexao
import com.normetra.ui.TamanhoDaMarca

/**
 * A barra do alto das telas do operador fora da unidade: a marca, a rede com o que se faz na
 * tela, o estado da conexão e o botão de sair, como no topo das telas da unidade.
 */
@ComposicaoForaDaCobertura
@Composable
fun BarraDoOperador(
    redeNome: String,
    entrada: String,
    conexao: IndicadorDeConexao,
    navegacao: NavegacaoDoOperador,
) {
    // collectAsState subscribes while the bar stays in composition. The same value feeds both the
    // chip and the banner below, so the two always show the same state.
    val estadoDaConexao by conexao.estado.collectAsState()
    val saida by navegacao.saida.collectAsState()

    Column(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = PmSpacing.s6, vertical = PmSpacing.s3),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
        ) {
            MarcaDaRede(TamanhoDaMarca.MONOGRAMA)
            // weight(1f) gives the text column the space left after the monogram, chip and button,
            // so long names are cut with an ellipsis instead of pushing the button off the bar.
            Column(Modifier.weight(1f)) {
                Text(
                    redeNome,
                    style = PmType.corpoSm,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(entrada, style = PmType.titulo1, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            ChipDeConexao(estadoDaConexao)
            // Disabled while an exit is in progress, so a second click cannot start another one.
            BotaoSecundario(
                texto = "Sair",
                aoTocar = navegacao::sair,
                habilitado = saida != EstadoDaSaida.Saindo,
            )
        }
        // The banner sits under the row at full width, with the row's horizontal padding.
        Box(Modifier.padding(horizontal = PmSpacing.s6)) { BannerDeConexao(estadoDaConexao) }
        // An error line appears only when the current exit state carries an aviso. A null aviso
        // adds nothing to the column.
        saida.aviso?.let { erro ->
            Box(Modifier.padding(horizontal = PmSpacing.s6, vertical = PmSpacing.s1)) {
                MensagemDeErro(erro)
            }
        }
        // The top padding keeps the divider apart from the banner or error above it.
        HorizontalDivider(Modifier.padding(top = PmSpacing.s2), color = MaterialTheme.colorScheme.outlineVariant)
    }
}
