package com.normetra.windows

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.normetra.operador.navegacao.Tela
import com.normetra.windows.ui.AcoesDaEstadia
import com.normetra.windows.ui.AjustesDoCaixa
import com.normetra.windows.ui.TelaDaFila
import com.normetra.windows.ui.TelaDasImpressoes
import com.normetra.windows.ui.TelaDeConsulta
import com.normetra.windows.ui.TelaDeNovaEntrada
import com.normetra.windows.ui.TelaDeSaida
import com.normetra.windows.ui.TelaDoCaixa
import com.normetra.windows.ui.TelaDoHistoricoDeSaidas
import com.normetra.windows.ui.TelaDoMapa
import com.normetra.windows.ui.TelaDoPatio
import com.normetra.windows.ui.TelaInicial
import com.normetra.windows.versao.CanalDeVersoes

/**
 * Monta os view models da tela operacional atual (refeitos a cada troca de tela) e
 * mostra o setor correspondente dentro da moldura da unidade.
 */
@MontagemForaDaCobertura
@Composable
private fun TelaDaUnidade(
    montagem: MontagemDoOperador,
    tela: Tela.Operacional,
    versaoNova: CanalDeVersoes,
    abrirPassoAPasso: () -> Unit,
) {
    // This scope belongs to TelaDaUnidade, not to any one screen. Switching screens does not
    // cancel coroutines started in it; they stop only when TelaDaUnidade leaves composition.
    val escopoDaTela = rememberCoroutineScope()
    when (tela) {
        is Tela.Inicio -> {
            // Every remember here is keyed on tela. A tela that differs by equals rebuilds all of
            // this screen's objects together, and an equal one keeps them.
            val inicio = remember(tela) { montagem.inicio(escopoDaTela, tela) }
            val pendencia = remember(tela) { montagem.pendenciaDoInicio(escopoDaTela, tela) }
            val relatorioDoDia = remember(tela) { montagem.relatorioDoDia(escopoDaTela, tela) }
            val comprovanteDoCaixa = remember(tela) { montagem.comprovanteDoCaixa(escopoDaTela, tela) }
            TelaInicial(
                montagem,
                tela,
                inicio,
                pendencia,
                { escopo, estadia -> montagem.vistoria(escopo, tela, estadia) },
                relatorioDoDia,
                comprovanteDoCaixa,
            )
        }

        is Tela.NovaEntrada, is Tela.LeituraDePlaca -> {
            val entrada = remember(tela) {
                // Only NovaEntrada carries a placa, so LeituraDePlaca starts the entry with null.
                montagem.novaEntrada(escopoDaTela, tela, (tela as? Tela.NovaEntrada)?.placa)
            }
            // This is built from entrada, so it must come after it. The shared key keeps both from
            // the same tela.
            val escolhas = remember(tela) { montagem.escolhasDaEntrada(escopoDaTela, tela, entrada) }
            val vistoriasOferecidas = remember(tela) { montagem.vistoriasOferecidas(tela) }
            TelaDeNovaEntrada(
                montagem,
                tela,
                entrada,
                escolhas,
                vistoriasOferecidas,
                { escopo, estadia -> montagem.vistoria(escopo, tela, estadia) },
                { escopo, estadia -> montagem.reimpressaoDoTicket(escopo, tela, estadia) },
                { escopo, estadia -> montagem.edicaoDaEntrada(escopo, tela, estadia) },
                { escopo, estadia -> montagem.mudanca(escopo, tela, estadia) },
            )
        }

        is Tela.Patio -> {
            val patio = remember(tela) { montagem.patio(escopoDaTela, tela) }
            val duplicadas = remember(tela) { montagem.entradasDuplicadas(tela) }
            TelaDoPatio(
                montagem,
                tela,
                patio,
                duplicadas,
                { escopo, estadia, motivo -> montagem.mudanca(escopo, tela, estadia, motivo) },
                { escopo, estadia -> montagem.vistoria(escopo, tela, estadia) },
            )
        }

        is Tela.Saida -> {
            val saida = remember(tela) { montagem.saida(escopoDaTela, tela) }
            val pedido = remember(tela) { montagem.pedidoDeRetirada(escopoDaTela, tela) }
            // desconto is built from this screen's saida, so it must be declared after it.
            val desconto = remember(tela) { montagem.desconto(escopoDaTela, tela, saida) }
            TelaDeSaida(
                montagem,
                tela,
                saida,
                pedido,
                desconto,
                { escopo, estadia -> montagem.vistoria(escopo, tela, estadia) },
                { escopo, estadia -> montagem.reimpressaoDoTicket(escopo, tela, estadia) },
                { escopo, estadia -> montagem.reciboDaEstadia(escopo, tela, estadia) },
                { escopo, estadia -> montagem.mudanca(escopo, tela, estadia) },
            )
        }

        is Tela.Caixa -> {
            val caixa = remember(tela) { montagem.caixa(escopoDaTela, tela) }
            val movimento = remember(tela) { montagem.movimentoDoCaixa(escopoDaTela, tela) }
            val treinamento = remember(tela) { montagem.treinamento(escopoDaTela, tela) }
            // These two don't take tela, but the key still rebuilds them on each new Caixa tela.
            val impressora = remember(tela) { montagem.escolhaDaImpressora(escopoDaTela) }
            val celulares = remember(tela) { montagem.impressaoDosCelulares(escopoDaTela) }
            // This state is not keyed on tela. It recomposes this branch on every emission from
            // montagem.
            val problemaDoServico by montagem.problemaDoServicoDosCelulares.collectAsState()
            // These receipts wrap the caixa and movimento remembered above, so they are declared
            // after them.
            val doFechamento = remember(tela) { montagem.comprovanteDoFechamento(escopoDaTela, tela, caixa) }
            val doMovimento = remember(tela) { montagem.comprovanteDoMovimento(escopoDaTela, tela, movimento) }
            TelaDoCaixa(
                montagem,
                tela,
                caixa,
                movimento,
                doFechamento,
                doMovimento,
            ) {
                // This is the trailing content slot handed to TelaDoCaixa.
                AjustesDoCaixa(
                    treinamento,
                    impressora,
                    montagem,
                    tela,
                    celulares,
                    versaoNova,
                    abrirPassoAPasso,
                    problemaDoServico,
                )
            }
        }

        is Tela.Fila -> {
            val fila = remember(tela) { montagem.fila(escopoDaTela, tela) }
            TelaDaFila(
                montagem,
                tela,
                fila,
                { escopo, pedido -> montagem.liberacaoSemTicket(escopo, tela, pedido) },
            )
        }

        is Tela.Consulta -> {
            val consulta = remember(tela) { montagem.consulta(escopoDaTela, tela) }
            // This is a separate instance from the one built for Saida, because each branch
            // remembers its own.
            val pedido = remember(tela) { montagem.pedidoDeRetirada(escopoDaTela, tela) }
            // Abre direto a estadia pedida pela navegação, quando houver uma.
            LaunchedEffect(tela) {
                // This runs again for each new tela value. It targets the consulta remembered
                // under the same key, and does nothing when estadiaId is null.
                tela.estadiaId?.let(consulta::abrirEstadia)
            }
            TelaDeConsulta(
                montagem,
                tela,
                consulta,
                pedido,
                AcoesDaEstadia(
                    { escopo, estadia -> montagem.estorno(escopo, tela, estadia) },
                    { escopo, estadia -> montagem.edicaoDaFormaDePagamento(escopo, tela, estadia) },
                    { escopo, estadia -> montagem.mudanca(escopo, tela, estadia) },
                    { escopo, estadia -> montagem.vistoria(escopo, tela, estadia) },
                    { escopo, estadia -> montagem.reimpressaoDoTicket(escopo, tela, estadia) },
                    { escopo, estadia -> montagem.reciboDaEstadia(escopo, tela, estadia) },
                    { escopo, id -> montagem.correcaoDePlaca(escopo, tela, id) },
                    { escopo, id -> montagem.trocaDeVaga(escopo, tela, id) },
                    { escopo, id -> montagem.servicoDaEstadia(escopo, tela, id) },
                    { escopo, id -> montagem.edicaoDaEntrada(escopo, tela, id) },
                    consulta::recarregar,
                ),
            )
        }

        is Tela.Mapa -> {
            val mapa = remember(tela) { montagem.mapa(escopoDaTela, tela) }
            TelaDoMapa(
                montagem,
                tela,
                mapa,
                { escopo, id -> montagem.trocaDeVaga(escopo, tela, id) },
                { escopo, id -> montagem.reimpressaoDoTicket(escopo, tela, id) },
                { escopo, id -> montagem.reciboDaEstadia(escopo, tela, id) },
            )
        }

        is Tela.HistoricoDeSaidas -> {
            val historico = remember(tela) { montagem.historicoDeSaidas(escopoDaTela, tela) }
            TelaDoHistoricoDeSaidas(
                montagem,
                tela,
                historico,
                { escopo, id -> montagem.reimpressaoDoTicket(escopo, tela, id) },
                { escopo, id -> montagem.reciboDaEstadia(escopo, tela, id) },
            )
        }

        is Tela.Impressoes -> {
            val impressoes = remember(tela) { montagem.impressoesRecebidas(escopoDaTela, tela) }
            TelaDasImpressoes(montagem, tela, impressoes)
        }
    }
}
