package com.normetra.windows.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.font.FontWeight

import com.normetra.operador.navegacao.EstadoDaSaida
import com.normetra.operador.patio.EstadoDaNovaEntrada
import com.normetra.operador.sincronizacao.AvisoDoUpload
import com.normetra.operador.vistoria.ResumoDasVistorias
import com.normetra.sync.BancoEmQuarentena
import com.normetra.sync.EnvioParado
import com.normetra.sync.IndicadorDeConexao
import com.normetra.tema.ComposicaoForaDaCobertura

import kotlinx.datetime.TimeZone

internal const val VI_O_AVISO = "Vi o aviso"
internal const val BANCO_ANTIGO_GUARDADO = "Banco antigo guardado"
internal const val ENTENDI = "Entendi"
internal const val ABRIR_E_ENVIAR = "Abrir e enviar"
internal const val DESCARTAR = "Descartar"

/**
 * Avisos de upload que envolvem dinheiro aparecem com letra mais grossa.
 */
internal fun pesoDoAviso(aviso: AvisoDoUpload): FontWeight =
    if (aviso.dinheiro) FontWeight.SemiBold else FontWeight.Normal

/**
 * Texto do envio parado, ou `null` quando não há envio parado ou quando a
 * tela de saída já mostra um aviso próprio.
 */
internal fun textoDoEnvioParado(
    parado: EnvioParado?,
    saida: EstadoDaSaida,
    fuso: TimeZone = TimeZone.currentSystemDefault(),
): String? {
    // The exit screen's own warning takes priority: while saida.aviso is set, the stalled-upload
    // text is dropped even when parado is not null.
    return if (saida.aviso == null) {
        parado?.texto(fuso)
    } else {
        null
    }
}

@ComposicaoForaDaCobertura
@Composable
internal fun EnvioParadoNaTela(conexao: IndicadorDeConexao, saida: EstadoDaSaida) {
    // Collected as state, so each new value of envioParado recomposes this and the message appears
    // or disappears with it.
    val parado by conexao.envioParado.collectAsState()
    // A null text means nothing is drawn here at all, not an empty message.
    textoDoEnvioParado(parado, saida)?.let { texto ->
        MensagemDeErro(texto)
    }
}

/**
 * Converte os rascunhos do resumo nas linhas mostradas na tela.
 */
internal fun rascunhosNaTela(resumo: ResumoDasVistorias): List<RascunhoNaTela> =
    resumo.rascunhos.map { RascunhoNaTela(it.texto(false), it.vistoria != null, it.chave) }

/**
 * A entrada só pode ser registrada com o teclado completo, sem bloqueio no
 * pátio e com acesso que permita registrar.
 */
internal fun podeRegistrarEntrada(estado: EstadoDaNovaEntrada): Boolean =
    estado.teclado.completa && !estado.bloqueadaNoPatio && estado.acesso.podeRegistrar

@ComposicaoForaDaCobertura
@Composable
internal fun AlertaDoBancoGuardado(
    quarentena: BancoEmQuarentena,
    aoEntender: () -> Unit,
) {
    // Dismissing the dialog calls the same aoEntender as the button, so closing it by any route
    // counts as acknowledging the kept database.
    AlertDialog(
        onDismissRequest = aoEntender,
        confirmButton = { BotaoTerciario(ENTENDI, aoEntender) },
        title = { Text(BANCO_ANTIGO_GUARDADO, fontWeight = FontWeight.SemiBold) },
        text = { Text(quarentena.texto) },
    )
}
