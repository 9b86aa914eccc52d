package com.normetra.windows.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.normetra.operador.saida.EtapaDaSaida
import com.normetra.operador.saida.SaidaViewModel
import com.normetra.tema.ComposicaoForaDaCobertura

// Exit step for a stay that was already paid: header, warnings, errors and the release/back buttons.
@Composable
@ComposicaoForaDaCobertura
fun JaPaga(etapa: EtapaDaSaida.JaPaga, saida: SaidaViewModel) {
    Cabecalho(etapa.placa, etapa.numeroTicket, etapa.mensalista)
    etapa.avisoDoTicket?.let { AvisoDeAlerta(it) }
    etapa.outrosRegistros.forEach { AvisoDeAlerta(it) }
    // The generic paid confirmation shows only when there is no monthly-holder warning, so the two
    // never appear together.
    etapa.avisoDoMensalista?.let { AvisoDoMensalistaSemCobranca(it) }
        ?: Confirmacao(
            "Estadia já paga. Entregue pela fila de retirada ou libere a saída aqui, sem nova cobrança.",
        )
    etapa.erro?.let { MensagemDeErro(it) }
    BotaoPrimario(
        rotulo = "Liberar saída (Enter)",
        aoClicar = remember(saida) { { saida.liberarPaga() } },
        carregando = etapa.gravando,
        atalhoEnter = true,
    )
    // Disabled while saving, so the operator cannot leave mid-release.
    BotaoTerciario(
        rotulo = "Voltar à busca",
        aoClicar = remember(saida) { { saida.voltarABusca() } },
        habilitado = !etapa.gravando,
    )
}
