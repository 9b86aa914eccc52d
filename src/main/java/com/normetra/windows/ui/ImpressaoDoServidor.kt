package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.normetra.operador.documento.ImpressaoDoServidorViewModel
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing

/**
 * Botão para pedir ao servidor que imprima o documento. O estado (disponível,
 * ocupado, falhou, mensagem) vem do [impressao]; aqui só se desenha o que ele
 * expõe.
 *
 * Só aparece quando o servidor está
 * [disponivel][com.normetra.operador.documento.EstadoDaImpressaoDoServidor.disponivel].
 *
 * @param rotulo o texto do botão.
 * @param comMensagem false quando o chamador já mostra a mensagem do estado em outro ponto,
 * para não repeti-la.
 */
@ComposicaoForaDaCobertura
@Composable
fun BotaoDeImpressaoDoServidor(
    impressao: ImpressaoDoServidorViewModel<*>,
    rotulo: String,
    comMensagem: Boolean = true,
) {
    val estado by impressao.estado.collectAsState()
    // Returning before the Column means nothing is laid out, not even empty spacing, while the
    // server is unavailable.
    if (!estado.disponivel) return
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(PmSpacing.s2),
        horizontalAlignment = Alignment.Start,
    ) {
        // O botão só fica inativo enquanto o pedido está em curso.
        BotaoSecundario(
            texto = rotulo,
            aoTocar = impressao::imprimir,
            habilitado = !estado.ocupado,
            modifier = Modifier.fillMaxWidth(),
        )
        // Both composables collect estado on their own, so the message can be placed elsewhere
        // when comMensagem is false.
        if (comMensagem) MensagemDaImpressaoDoServidor(impressao)
    }
}

/**
 * Mostra a mensagem do estado da impressão: aviso neutro enquanto ocupada,
 * erro se falhou, confirmação nos demais casos. Sem mensagem, não mostra nada.
 */
@ComposicaoForaDaCobertura
@Composable
fun MensagemDaImpressaoDoServidor(impressao: ImpressaoDoServidorViewModel<*>) {
    val estado by impressao.estado.collectAsState()
    val mensagem = estado.mensagem ?: return
    when {
        // ocupado is checked before falhou, so while a request runs the message shows as neutral
        // even if falhou is still set.
        estado.ocupado -> AvisoNeutro(mensagem)
        estado.falhou -> MensagemDeErro(mensagem)
        else -> Confirmacao(mensagem)
    }
}
