package com.normetra.windows.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.utf16CodePoint
import com.normetra.operador.desconto.DescontoDaSaidaViewModel
import com.normetra.operador.estadia.MudancaDaEstadiaViewModel
import com.normetra.operador.fila.PedidoDeRetiradaViewModel
import com.normetra.operador.impressao.ReimpressaoDoTicketViewModel
import com.normetra.operador.navegacao.Tela
import com.normetra.operador.recibo.ReciboViewModel
import com.normetra.operador.saida.EstadoDaSaidaDeVeiculo
import com.normetra.operador.saida.EtapaDaSaida
import com.normetra.operador.saida.SaidaViewModel
import com.normetra.operador.vistoria.EstadiaDaVistoria
import com.normetra.operador.vistoria.VistoriaViewModel
import com.normetra.tema.ComposicaoForaDaCobertura
import kotlinx.coroutines.CoroutineScope

private const val MEIOS_POR_LINHA = 2

@ComposicaoForaDaCobertura
@Composable
fun TelaDeSaida(
    moldura: MolduraDaUnidade,
    tela: Tela.Saida,
    saida: SaidaViewModel,
    pedidoDeRetirada: PedidoDeRetiradaViewModel,
    desconto: DescontoDaSaidaViewModel,
    criarVistoria: (CoroutineScope, EstadiaDaVistoria) -> VistoriaViewModel,
    criarReimpressao: (CoroutineScope, String) -> ReimpressaoDoTicketViewModel,
    criarRecibo: (CoroutineScope, String) -> ReciboViewModel,
    criarMudanca: (CoroutineScope, String) -> MudancaDaEstadiaViewModel,
) {
    val estado by saida.estado.collectAsState()
    // A estadia da etapa atual: a da cobrança ou a da saída já paga.
    val estadiaDaEtapa = (estado.etapa as? EtapaDaSaida.Cobranca)?.estadiaId
        ?: (estado.etapa as? EtapaDaSaida.JaPaga)?.estadiaId
    // A vistoria aberta nesta tela: vive neste estado por estadia,
    // para não vazar entre uma saída e a próxima.
    var vistoriaAberta by remember(estadiaDaEtapa) {
        mutableStateOf<EstadiaDaVistoria?>(null)
    }
    // A vistoria opened on this screen takes precedence over the one the exit state carries.
    val vistoriaDeSaida = vistoriaAberta ?: estado.vistoriaDeSaida
    val navegacao = moldura.navegacao
    // O desconto manual é montado e editado nesta tela.
    val estadoDoDesconto by desconto.estado.collectAsState()
    // O formulário passa a capturar teclas só enquanto o manual está aberto.
    var manualAberto by remember { mutableStateOf(false) }
    // Null outside Cobranca, so manualLancado is also null in the other stages.
    val descontos = (estado.etapa as? EtapaDaSaida.Cobranca)?.descontos
    // Mudando o desconto manual lançado, ou voltando à busca, o formulário se recolhe.
    val manualLancado = descontos?.manual
    val buscando = estado.etapa is EtapaDaSaida.Busca
    // This restarts whenever either key changes, and also on first composition, so the form starts
    // closed and closes again after any new manual discount or return to search.
    LaunchedEffect(manualLancado, buscando) { manualAberto = false }

    TelaDaUnidade(
        moldura, tela, "Saída",
        estado.permiteAtualizar,
        // Um teclado por cena: a vistoria aberta sobre esta tela fica com as teclas.
        { evento ->
            if (vistoriaAberta != null) {
                // The key is not consumed here, so it stays available to the open vistoria.
                false
            } else {
                val formularioAberto =
                    estadoDoDesconto.formulario.takeIf { manualAberto }
                val comando = Teclas.daSaida(
                    estado.etapa,
                    evento.key,
                    evento.utf16CodePoint.toChar(),
                    formularioAberto,
                )
                when (comando) {
                    is ComandoDaSaida.Placa -> aplicar(
                        comando.comando,
                        AlvoDaPlaca(
                            saida::teclar, saida::apagar, saida::limpar,
                            {
                                // Opens the consulta only when the search found exactly one stay;
                                // with none or several, the key does nothing.
                                estado.encontradas.singleOrNull()?.let {
                                    moldura.navegacao.abrirConsulta(it.estadiaId)
                                }
                            },
                            {},
                        ),
                    )
                    is ComandoDaSaida.Valor -> aplicar(
                        comando.comando,
                        AlvoDoValor(
                            saida::teclarRecebido, saida::apagarRecebido,
                            { aoRecebidoLimpo(saida, estado) },
                        ),
                    )
                    is ComandoDaSaida.ValorDoDesconto -> aplicar(
                        comando.comando,
                        AlvoDoValor(
                            desconto::teclarValor, desconto::apagarValor,
                            desconto::lancarManual,
                        ),
                    )
                    ComandoDaSaida.LiberarPaga -> saida.liberarPaga()
                    ComandoDaSaida.VoltarABusca -> saida.voltarABusca()
                    null -> Unit
                }
                // Returns true only when a command was recognised, so other keys pass on to
                // whatever else handles them.
                comando != null
            }
        },
    ) {
        conteudoDaSaida(
            navegacao = navegacao,
            saida = saida,
            moldura = moldura,
            estadiaDaEtapa = estadiaDaEtapa,
            vistoriaDeSaida = vistoriaDeSaida,
            estado = estado,
            desconto = desconto,
            manualAberto = manualAberto,
            pedidoDeRetirada = pedidoDeRetirada,
            criarMudanca = criarMudanca,
            criarReimpressao = criarReimpressao,
            criarRecibo = criarRecibo,
            vistoriaAberta = vistoriaAberta,
            criarVistoria = criarVistoria,
        )
    }
}

private fun aoRecebidoLimpo(
    saida: SaidaViewModel,
    estado: EstadoDaSaidaDeVeiculo,
) {
}
