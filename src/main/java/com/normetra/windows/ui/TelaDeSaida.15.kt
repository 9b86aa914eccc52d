package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.normetra.operador.desconto.EstadoDoDesconto
import com.normetra.operador.fila.PedidoDeRetiradaViewModel
import com.normetra.operador.saida.EstadoDaSaidaDeVeiculo
import com.normetra.operador.saida.EtapaDaSaida
import com.normetra.operador.saida.SaidaViewModel
import com.normetra.operador.vistoria.EstadiaDaVistoria
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType

/**
 * "Pedir retirada": manda o pedido da estadia para a fila de retirada. Só aparece quando o estado
 * do pedido o permite; a mensagem do estado, se houver, aparece abaixo do botão.
 */
@ComposicaoForaDaCobertura
@Composable
fun PedirRetirada(
    pedido: PedidoDeRetiradaViewModel,
    estadiaId: String,
    habilitado: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val estado by pedido.estado.collectAsState()
    // When the request is not permitted, nothing is drawn, not even the state message.
    if (!estado.permitido) return
    // Callback estável entre recomposições.
    val acao = remember(pedido, estadiaId) { { pedido.pedir(estadiaId) } }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(PmSpacing.S2)) {
        // While a request is being sent the button stays disabled, whatever habilitado says.
        BotaoSecundario(
            texto = "Pedir retirada",
            aoClicar = acao,
            habilitado = habilitado && !estado.enviando,
            modifier = Modifier.fillMaxWidth(),
        )
        // The message row appears only while the state carries a non-null message; spacing applies
        // only when it is present.
        estado.mensagem?.let {
            Text(it, style = PmType.corpoSm, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

private fun confirmarRecebimento(
    acaoSaida: SaidaViewModel,
    estadoSaida: androidx.compose.runtime.State<EstadoDaSaidaDeVeiculo>,
) {
    // Reads the stage when the call runs, not when the screen last composed, so a tap after a
    // stage change follows the new stage.
    val etapaAtual = estadoSaida.value.etapa
    // Cobrança mista com valor digitado recebe uma parte por vez; os demais casos recebem o total.
    if (etapaAtual is EtapaDaSaida.Cobranca && etapaAtual.misto && etapaAtual.digitaValor) {
        acaoSaida.adicionarParte()
    } else {
        acaoSaida.receber()
    }
}

/**
 * Passing aberta = false always clears the open panel, even when the open one belongs to a
 * different estadia.
 */
private fun alternarVistoria(
    estadia: EstadiaDaVistoria,
    vistoriaAberta: androidx.compose.runtime.MutableState<EstadiaDaVistoria?>,
    aberta: Boolean,
) {
    // Um painel de vistoria por vez: abrir outro fecha o que estava aberto.
    vistoriaAberta.value = estadia.takeIf { aberta }
}
private fun estadoDaSaida(estadoSaida: androidx.compose.runtime.State<EstadoDaSaidaDeVeiculo>): EstadoDaSaidaDeVeiculo = estadoSaida.value
private fun vistoriaAberta(vistoriaAberta: androidx.compose.runtime.MutableState<EstadiaDaVistoria?>): EstadiaDaVistoria? = vistoriaAberta.value
private fun setVistoriaAberta(vistoriaAberta: androidx.compose.runtime.MutableState<EstadiaDaVistoria?>, value: EstadiaDaVistoria?) { vistoriaAberta.value = value }
private fun estadoDoDesconto(estadoDesconto: androidx.compose.runtime.State<EstadoDoDesconto>): EstadoDoDesconto = estadoDesconto.value
private fun manualAberto(manualAberto: androidx.compose.runtime.MutableState<Boolean>): Boolean = manualAberto.value
private fun setManualAberto(manualAberto: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { manualAberto.value = value }
