package com.normetra.windows.ui

import com.normetra.operador.entrada.EscolhasDaEntradaViewModel
import com.normetra.operador.estadia.CorrecaoDePlacaViewModel
import com.normetra.operador.estadia.EdicaoDaEntradaViewModel
import com.normetra.operador.estadia.MudancaDaEstadiaViewModel
import com.normetra.operador.estadia.TrocaDeVagaViewModel
import com.normetra.operador.estorno.EstornoViewModel
import com.normetra.operador.impressao.ReimpressaoDoTicketViewModel
import com.normetra.operador.pagamento.EdicaoDaFormaDePagamentoViewModel
import com.normetra.operador.recibo.ReciboViewModel
import com.normetra.operador.servico.ServicoDaEstadiaViewModel
import com.normetra.operador.vistoria.EstadiaDaVistoria
import com.normetra.operador.vistoria.VistoriaViewModel
import com.normetra.windows.MedidasForaDaCobertura

import kotlinx.coroutines.CoroutineScope

/**
 * Agrupa as fábricas dos view models das ações sobre uma estadia.
 */
@MedidasForaDaCobertura
internal class AcoesDaEstadia(
    val criarEstorno: (scope: CoroutineScope, estadiaId: String) -> EstornoViewModel,
    val criarFormaDePagamento: (scope: CoroutineScope, estadiaId: String) -> EdicaoDaFormaDePagamentoViewModel,
    val criarMudanca: (scope: CoroutineScope, estadiaId: String) -> MudancaDaEstadiaViewModel,
    val criarVistoria: (scope: CoroutineScope, estadia: EstadiaDaVistoria) -> VistoriaViewModel,
    val criarReimpressao: (scope: CoroutineScope, estadiaId: String) -> ReimpressaoDoTicketViewModel,
    val criarRecibo: (scope: CoroutineScope, estadiaId: String) -> ReciboViewModel,
    val criarCorrecao: (scope: CoroutineScope, estadiaId: String) -> CorrecaoDePlacaViewModel,
    val criarTroca: (scope: CoroutineScope, estadiaId: String) -> TrocaDeVagaViewModel,
    val criarServico: (scope: CoroutineScope, estadiaId: String) -> ServicoDaEstadiaViewModel,
    val criarEdicao: (
        scope: CoroutineScope,
        estadiaId: String,
    ) -> Pair<EdicaoDaEntradaViewModel, EscolhasDaEntradaViewModel>,
    val aoMudarOsDados: () -> Unit,
)
