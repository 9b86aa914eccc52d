package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import com.normetra.operador.desconto.DescontoDaSaidaViewModel
import com.normetra.operador.saida.EtapaDaSaida
import com.normetra.operador.saida.SaidaViewModel
import com.normetra.operador.saida.emiteRecibo
import com.normetra.operador.vistoria.EstadiaDaVistoria
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType

@Composable
fun TelaDeSaida(
  lojaId: Int,
  portal: PortalServidor,
  diretorioAtivo: DiretorioAtivo,
  navegarAbertura: () -> Unit,
  navegarEstadia: (Int, String) -> Unit,
  sairDaEstacao: () -> Unit,
  aoCommitarImpressaoDeRecibo: (String, String) -> Unit = { _, _ -> },
  aoCancelarImpressaoDeRecibo: (String, String) -> Unit = { _, _ -> },
  probePresenca: () -> Boolean = { true },
) {
  // Keyed on lojaId, so switching stores closes the manual discount panel instead of carrying it
  // over.
  var manualAberto by remember(lojaId) { mutableStateOf(false) }
  val navegacao = rememberNavegacaoDoOperador(
    portal,
    diretorioAtivo,
    navegarAbertura,
    navegarEstadia,
    aoCancelarImpressaoDeRecibo,
    probePresenca,
    checarSecao = true,
    aoConcluirImpressaoDeRecibo = aoCommitarImpressaoDeRecibo,
  )
  val saida =
    com.normetra.cliente.closeable.remember { SaidaViewModel(portal, lojaId, sairDaEstacao) }
      .observarLiberacoes(portal, lojaId)
  // Keyed on the view model instance, so the list reloads only when a new SaidaViewModel is
  // created, not on every recomposition.
  LaunchedEffect(saida) { saida.carregarTodos() }
  val desconto = remember(portal, lojaId) { DescontoDaSaidaViewModel(portal, lojaId) }
    .observarAprovacoes(portal, lojaId)
  val pedidoDeRetirada = rememberPedidoDeRetiradaViewModel(portal, lojaId)
  val estado by saida.estado.collectAsState()
  val moldura = rememberMolduraDaUnidade(portal)

  // Calculando is the only step with no stay, so this is always null while the value is being
  // computed.
  val estadiaDaEtapa = when (val ssa = estado.etapa) {
    is EtapaDaSaida.Busca -> ssa.estadiaId
    is EtapaDaSaida.Cobranca -> ssa.estadiaId
    is EtapaDaSaida.JaPaga -> ssa.estadiaId
    is EtapaDaSaida.Concluida -> ssa.estadiaId
    is EtapaDaSaida.Calculando -> null
    is EtapaDaSaida.Impedida -> ssa.estadiaId
  }
  val vistoriaDeSaida: EstadiaDaVistoria? = EstadiaDaVistoria.encontrarVistoriaDeSaida(estado, diretorioAtivo)
  // Holds the offered inspection while open; the dialog counts as open whenever this is non-null.
  var vistoriaAberta by remember { mutableStateOf<EstadiaDaVistoria?>(null) }

  TelaDaUnidade(moldura) {
    val etapa = estado.etapa

    // Once the exit is concluded, the release notice is hidden and the cash register can no longer
    // be opened from it.
    if (etapa !is EtapaDaSaida.Concluida) {
      AvisoDaLiberacao(estado) { navegacao.abrirCaixaParaSaida(saida.retomada()) }
    }
    when (etapa) {
        is EtapaDaSaida.Busca -> Busca(etapa, estado, saida, moldura.navegacao::abrirEstadia)

        EtapaDaSaida.Calculando -> Row(
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator()
            Text("Calculando o valor\u2026", style = PmType.corpo)
        }
        is EtapaDaSaida.Cobranca -> Cobranca(
            etapa, saida,
            desconto = {
                DescontosDaCobranca(
                    etapa, desconto, manualAberto,
                    aoAlterarManual = { aberto -> manualAberto = aberto },
                )
            },
            extras = {
                PedirRetirada(pedidoDeRetirada, etapa.estadiaId, imprimirReciboAutomaticamente = !etapa.gravando)
            },
        )

        is EtapaDaSaida.JaPaga -> JaPaga(etapa, saida)
        is EtapaDaSaida.Impedida -> {
            if (etapa.naoReceba) AvisoParaNaoReceber(etapa.mensagem) else AvisoNeutro(etapa.mensagem)
            BotaoSecundario("Voltar à busca", saida::voltarParaBusca)
        }

        is EtapaDaSaida.Concluida -> {
            Concluida(etapa, saida, navegacao::voltar)
            saida.retomada().estadiaId?.let { Reabertura(it, CriarMudanca) }
        }
    }
    // When the step carries no stay id, only a concluded exit falls back to the resumed stay; a
    // null here hides the ticket and receipt buttons.
    val estadiaDoTicket = estadiaDaEtapa
        ?: saida.retomada().estadiaId.takeIf { etapa is EtapaDaSaida.Concluida }
    // Reprint and receipt stay disabled while a Cobranca or JaPaga step is still saving; every
    // other step leaves them enabled.
    val gravando = when (etapa) {
        is EtapaDaSaida.Cobranca -> etapa.gravando
        is EtapaDaSaida.JaPaga -> etapa.gravando
        else -> false
    }
    estadiaDoTicket?.let { ReimprimirTicket(it, CriarReimpressao, habilitado = !gravando) }
    if (etapa.emiteRecibo) {
        estadiaDoTicket?.let { ImprimirRecibo(it, CriarRecibo, habilitado = !gravando) }
    }
    if (vistoriaDeSaida != null) {
        VistoriaOferecida(
            "Fazer vistoria de saída",
            vistoria = vistoriaDeSaida,
            aberta = vistoriaAberta != null,
            aoAlterarAberta = { aberta -> vistoriaAberta = if (aberta) vistoriaDeSaida else null },
            vistoriaBody = CriarVistoria,
        )
    }
  }
}
