package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.normetra.operador.caixa.CaixaViewModel
import com.normetra.operador.caixa.MovimentoDoCaixaViewModel
import com.normetra.operador.caixa.Recusa
import com.normetra.operador.caixa.SituacaoDoCaixa
import com.normetra.operador.caixa.SituacaoDoMovimento
import com.normetra.operador.documento.ImpressaoDoServidorViewModel
import com.normetra.operador.navegacao.Tela
import com.normetra.tema.PmSpacing

// Conteúdo da tela do caixa: avisos, botões, situação do caixa, sangria e suprimento
// e a lista de movimentos.
@Composable
private fun ColumnScope.ConteudoDoCaixa(
    caixa: CaixaViewModel,
    recusas: State<List<Recusa>>,
    estado: State<EstadoDoCaixa>,
    doMovimento: State<EstadoDoMovimento>,
    movimentando: MutableState<Boolean>,
    extras: @Composable ColumnScope.() -> Unit,
    movimento: MovimentoDoCaixaViewModel,
    comprovanteDoMovimento: ImpressaoDoServidorViewModel<String>,
    comprovanteDoFechamento: ImpressaoDoServidorViewModel<String>,
    tela: Tela.Caixa,
    moldura: MolduraDaUnidade,
) {
    // Remembered per caixa, so AvisosRecusados gets the same reference across recompositions and a
    // new one only when caixa changes.
    AvisosRecusados(recusas.value, remember(caixa) { caixa::dispensarRecusa })
    estado.value.aviso?.let { AvisoNeutro(it) }
    estado.value.confirmacao?.let { Confirmacao(it) }
    BotaoDeImpressaoDoServidor(comprovanteDoFechamento, "Imprimir comprovante (2 vias)")
    // Com uma retomada pendente e o caixa aberto, oferece continuar a saída.
    if (tela.retomada != null && (
            estado.value.situacao == SituacaoDoCaixa.ABERTO ||
            estado.value.situacao == SituacaoDoCaixa.CAIXA_DA_UNIDADE_ABERTO
        )
    ) {
        val navegacao = moldura.navegacao
        // Same pattern: one retomar reference per navegacao instance.
        val aoContinuar = remember(navegacao) { navegacao::retomar }
        BotaoPrimario(
            rotulo = "Continuar a saída",
            aoClicar = aoContinuar,
        )
    }
    // Situação do caixa e movimentos lado a lado. Cada metade tem peso igual.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.S6),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(PmSpacing.S3),
            horizontalAlignment = Alignment.Start,
        ) {
            SituacaoDoCaixaNaTela(estado.value, caixa)
            extras()
        }
        // Sangria e suprimento: os movimentos do caixa, só quando há caixa.
        if (estado.value.situacao != SituacaoDoCaixa.SEM_CAIXA) {
            // Shown only when there is a caixa. Under SEM_CAIXA this column is absent, so the left
            // column's weight(1f) is the only weight and it takes the full row width.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(PmSpacing.S3),
                horizontalAlignment = Alignment.Start,
            ) {
                TituloDeSecao("Sangria e suprimento")
                // The situation's aviso shows for any situation that has one, including LIBERADO.
                doMovimento.value.situacao.aviso?.let { AvisoNeutro(it) }
                if (doMovimento.value.situacao == SituacaoDoMovimento.LIBERADO) {
                    if (movimentando.value) {
                        // Clears the movement receipt before hiding the form. The key is
                        // comprovanteDoMovimento only; the lambda writes through the movimentando
                        // state object it captured.
                        val aoFecharFormulario = remember(comprovanteDoMovimento) {
                            {
                                comprovanteDoMovimento.dispensar()
                                movimentando.value = false
                            }
                        }
                        FormularioDoMovimento(movimento, comprovanteDoMovimento, aoFecharFormulario)
                    } else {
                        val aoLancar = remember { { movimentando.value = true } }
                        // Disabled while estado.gravando is true, so a new movement cannot be
                        // opened during a save.
                        BotaoSecundario(
                            rotulo = "Lançar sangria ou suprimento",
                            aoClicar = aoLancar,
                            modifier = Modifier.fillMaxWidth(),
                            habilitado = !estado.value.gravando,
                        )
                    }
                }
                // Outside the form and the LIBERADO check, so the receipt message stays visible
                // after the form closes or the situation changes.
                MensagemDaImpressaoDoServidor(comprovanteDoMovimento)
                if (doMovimento.value.movimentos.isNotEmpty()) {
                    Rotulo("Movimentos deste caixa")
                    // Todas as linhas usam o mesmo comprovante do movimento.
                    doMovimento.value.movimentos.forEach { linha ->
                        LinhaDoMovimentoNaLista(linha, comprovanteDoMovimento)
                    }
                }
            }
        }
    }
}
