package com.normetra.windows

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.normetra.operador.impressao.EscolhaDaImpressoraViewModel
import com.normetra.operador.impressao.ImpressaoDosCelularesViewModel
import com.normetra.operador.navegacao.Tela
import com.normetra.operador.treinamento.ModoTreinamentoViewModel
import com.normetra.windows.configuracao.ConfiguracaoDoBuild
import com.normetra.windows.ui.PainelDaImpressora
import com.normetra.windows.ui.PainelDoTreinamento
import com.normetra.windows.ui.PainelDaVersaoDoApp
import com.normetra.windows.ui.PainelDosTicketsDosCelulares
import com.normetra.windows.versao.CanalDeVersoes

/** Monta no caixa da unidade os painéis do treinamento, da impressora, dos tickets dos celulares e da versão do app. */
@Composable
fun ColumnScope.telaDaUnidadeConteudo(
    treinamento: ModoTreinamentoViewModel,
    impressora: EscolhaDaImpressoraViewModel,
    montagem: MontagemDoOperador,
    tela: Tela.Operacional,
    celulares: ImpressaoDosCelularesViewModel,
    versaoNova: CanalDeVersoes,
    abrirPassoAPasso: () -> Unit,
    problemaDoServico: State<String>,
) {
    // The column stacks the panels in call order.
    PainelDoTreinamento(treinamento)
    // Passed as a lambda, so the sample ticket for this screen is built only when the printer
    // panel invokes it, not on each recomposition.
    PainelDaImpressora(impressora) { montagem.ticketDeExemplo(tela) }
    // Reading the state's value here makes this function recompose whenever the service problem
    // text changes.
    PainelDosTicketsDosCelulares(celulares, problemaDoServico.value)
    // Versão instalada, lida da configuração do build uma só vez e lembrada entre recomposições.
    val instalada = remember { ConfiguracaoDoBuild.doRecurso().versaoDoApp }
    PainelDaVersaoDoApp(
        versaoNova = versaoNova,
        instalada = instalada,
        onVerPassoAPasso = abrirPassoAPasso,
    )
}
