package com.normetra.windows

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import com.normetra.operador.navegacao.Tela
import com.normetra.windows.ui.AcaoDaVersaoNova
import com.normetra.windows.ui.TelaDeAtualizacaoObrigatoria
import com.normetra.windows.ui.TelaDeEntrada
import com.normetra.windows.ui.TelaDoAparelho
import com.normetra.windows.versao.CanalDeVersoes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@MontagemForaDaCobertura
@Composable
private fun TelasDoOperador(
    montagem: MontagemDoOperador,
    versaoNova: CanalDeVersoes,
    abrirPassoAPasso: () -> Unit,
) {
    val tela by montagem.navegacao.tela.collectAsState()
    // Null at first, so the normal screens show until a required update is reported.
    val atualizacao by montagem.navegacao.atualizacaoObrigatoria.collectAsState(initial = null)
    // Update required blocks every other screen.
    atualizacao?.let { mensagem ->
        val estado by versaoNova.estado.collectAsState()
        // Searches started from the button are cancelled when this screen leaves composition.
        val escopo = rememberCoroutineScope()
        // Download while the screen is mounted.
        LaunchedEffect(mensagem) {
            // A new message cancels and restarts the download, which stays off the main thread.
            withContext(Dispatchers.IO) {
                baixarVersaoNova(versaoNova)
            }
        }
        TelaDeAtualizacaoObrigatoria(
            mensagem = mensagem,
            estado = estado,
            aoFazer = { acao ->
                when (acao) {
                    AcaoDaVersaoNova.PROCURAR -> escopo.launch(Dispatchers.IO) {
                        procurarVersaoNova(versaoNova)
                    }
                    AcaoDaVersaoNova.TROCAR -> versaoNova.trocarAgora()
                }
            },
            aoRestaurarAnterior = abrirPassoAPasso,
        )
        // Returning here keeps every other screen out of composition while an update is required.
        return
    }
    when (val atual = tela) {
        Tela.Entrada -> TelaDeEntrada(montagem.sessao)
        is Tela.Aparelho -> {
            val escopo = rememberCoroutineScope()
            // Rebuilt only when the screen value changes; its scope is cancelled when this screen
            // leaves.
            val model = remember(atual) { montagem.aparelho(escopo) }
            TelaDoAparelho(atual.sessao, aparelho = model, conexao = montagem.conexao, navegacao = montagem.navegacao)
        }
        is Tela.Operacional -> {
            // Operator of a unit: answers the phones while this screen is shown, restarting
            // when the device or the network changes.
            val aparelho = atual.aparelho
            val rede = atual.sessao.rede
            // Either key changing closes the running service and starts a new one; leaving the
            // screen closes it too.
            DisposableEffect(aparelho, rede) {
                val servico = montagem.atenderOsCelulares(atual)
                onDispose { servico.close() }
            }
            TelaDaUnidade(montagem, atual, versaoNova, abrirPassoAPasso)
        }
    }
}
