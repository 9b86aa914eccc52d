package com.normetra.windows.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.normetra.operador.impressao.EstadoDaReimpressao
import com.normetra.operador.recibo.EstadoDoRecibo
import com.normetra.operador.treinamento.EstadoDoTreinamento
import com.normetra.operador.treinamento.ModoTreinamentoViewModel
import com.normetra.operador.vistoria.EstadiaDaVistoria
import com.normetra.tema.PmType

/** Conteúdo do painel do modo treinamento: situação, aviso, erro e o botão da ação. */
@Composable
private fun ColumnScope.ConteudoDoPainelDoTreinamento(
    treinamento: ModoTreinamentoViewModel,
    estado: State<EstadoDoTreinamento>,
) {
    // Reading the value once here subscribes this composable to the state, and every field below
    // comes from the same snapshot.
    val e = estado.value
    TituloDeSecao("Modo treinamento")
    Text(
        text = if (e.ativo) "Ligado: nada do que for registrado entra em relatório, nota fiscal ou cobrança real."
               else "Desligado.",
        style = PmType.corpo,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // A null aviso or erro adds nothing to the column.
    e.situacao.aviso?.let { AvisoNeutro(it) }
    e.erro?.let { MensagemDeErro(it) }
    BotaoSecundario(
        texto = e.rotuloDaAcao,
        aoClicar = remember(treinamento) { treinamento::alternar },
    )
}

private fun estadiaAberta(aberto: MutableState<PainelDaEstadia?>): PainelDaEstadia? = aberto.value

private fun definirEstadiaAberta(aberto: MutableState<PainelDaEstadia?>, estadia: PainelDaEstadia?) {
    aberto.value = estadia
}

/** Fecha o painel aberto e avisa que os dados da estadia mudaram. */
private fun aoMudarOsDadosDaEstadia(acoes: AcoesDaEstadia, aberto: MutableState<PainelDaEstadia?>) {
    // Closing happens before the callback, so a panel that the callback opens through this same
    // state is not cleared afterwards.
    definirEstadiaAberta(aberto, null)
    acoes.aoMudarOsDados()
}

/** Fecha o painel aberto e passa a estadia para a vistoria. */
private fun aoAbrirVistoriaDaEstadia(
    aoAbrirVistoria: (EstadiaDaVistoria) -> Unit,
    aberto: MutableState<PainelDaEstadia?>,
    estadia: EstadiaDaVistoria,
) {
    // Cleared first for the same reason: the vistoria callback runs with no estadia panel left
    // open.
    definirEstadiaAberta(aberto, null)
    aoAbrirVistoria(estadia)
}

private fun estadoDaReimpressao(estado: State<EstadoDaReimpressao>) = estado.value

private fun ticketAberto(aberto: MutableState<Boolean>): Boolean = aberto.value

private fun definirTicketAberto(aberto: MutableState<Boolean>, valor: Boolean) {
    aberto.value = valor
}

private fun estadoDoRecibo(estado: State<EstadoDoRecibo>) = estado.value
