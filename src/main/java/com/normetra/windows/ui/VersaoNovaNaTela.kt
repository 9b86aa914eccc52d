package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType
import com.normetra.windows.versao.CanalDeVersoes
import com.normetra.windows.versao.EstadoDaVersaoNova

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Tudo o que mostra, na janela, que tem versão nova.
 *
 * O texto vem das [TextosDaVersaoNova]; aqui ficam só as caixas e os botões de
 * cada momento.
 */

// -- o aviso no canto (opcional) ----------------------------------------------

@ComposicaoForaDaCobertura
@Composable
fun BoxScope.AvisoDaVersaoNovaNoCanto(
    estado: EstadoDaVersaoNova,
    trocarAgora: () -> Unit,
    abrirPassoAPasso: () -> Unit,
) {
    // With no notice for this state, nothing is drawn, so the corner stays empty.
    val aviso = TextosDaVersaoNova.aviso(estado) ?: return
    // Aligning to the bottom-right corner needs the parent BoxScope, which is why this is an
    // extension on it.
    Box(
        modifier =
            Modifier
                .align(Alignment.BottomEnd)
                .padding(PmSpacing.s6)
                .widthIn(max = MedidasDaVersaoNova.larguraDoAviso),
    ) {
        Painel {
            Text(aviso.titulo, style = PmType.titulo3)
            // An error notice uses the alert style and adds the Windows step-by-step button below
            // the primary one.
            if (aviso.erro) AvisoDeAlerta(aviso.texto)
            else Text(aviso.texto, style = PmType.corpoSm, color = MaterialTheme.colorScheme.onSurfaceVariant)
            BotaoPrimario(texto = aviso.rotulo, aoTocar = trocarAgora)
            if (aviso.erro) BotaoTerciario("Como liberar o Normetra no Windows", aoTocar = abrirPassoAPasso)
        }
    }
}

// -- a tela onde a janela morre (regras obrigatórias) -------------------------

/** A troca de versão está rodando: a tela inteira mostra só o texto da troca. */
@ComposicaoForaDaCobertura
@Composable
fun TelaDaTrocaDeVersao(estado: EstadoDaVersaoNova.Trocando) {
    Surface(modifier = Modifier.fillMaxSize()) {
        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
            Text(TextosDaVersaoNova.naTroca(estado), style = PmType.titulo2, modifier = Modifier.padding(PmSpacing.s8))
        }
    }
}

/**
 * A tela obrigatória da versão nova: o texto e, quando houver, o botão da ação e
 * o passo a passo no Windows.
 */
@ComposicaoForaDaCobertura
@Composable
fun VersaoNovaNaTelaObrigatoria(
    estado: EstadoDaVersaoNova,
    agir: (AcaoDaVersaoNova) -> Unit,
    abrirPassoAPasso: () -> Unit,
) {
    val naTela = TextosDaVersaoNova.naTelaObrigatoria(estado)
    Column(
        modifier = Modifier.widthIn(max = MedidasDaVersaoNova.larguraDoTexto),
        verticalArrangement = Arrangement.spacedBy(PmSpacing.s3),
    ) {
        Text(naTela.texto, style = PmType.corpo, fontWeight = FontWeight.Medium)
        // Copied to a local so the null check smart-casts and the click lambda captures a non-null
        // action.
        val acao = naTela.acao
        // The button needs both a label and an action; with either missing, only the text shows.
        if (naTela.rotulo != null && acao != null) {
            BotaoPrimario(
                texto = naTela.rotulo,
                aoTocar = { agir(acao) },
                ocupado = naTela.ocupado,
            )
        }
        if (naTela.comPassoAPasso)
            BotaoTerciario("Como liberar o Normetra no Windows", aoTocar = abrirPassoAPasso)
    }
}

// -- o painel (onde a pessoa confere e pede a troca) --------------------------

@ComposicaoForaDaCobertura
@Composable
fun PainelDaVersaoDoApp(
    versaoNova: CanalDeVersoes,
    instalada: String,
    abrirPassoAPasso: () -> Unit,
) {
    val estado by versaoNova.estado.collectAsState()
    // This scope belongs to the composition, so leaving the panel cancels a search still running.
    val escopo = rememberCoroutineScope()
    var procurando by remember { mutableStateOf(false) }

    val naTela = TextosDaVersaoNova.noPainel(estado, instalada)

    Painel {
        TituloDeSecao("Versão do app")
        Text(
            if (procurando) "Procurando versão nova…" else naTela.texto,
            style = PmType.corpo,
        )
        // Local copy for the same smart cast as in the mandatory screen.
        val acao = naTela.acao
        if (naTela.rotulo != null && acao != null) {
            BotaoSecundario(
                texto = naTela.rotulo,
                aoTocar = {
                    when (acao) {
                        AcaoDaVersaoNova.TROCAR -> versaoNova.trocarAgora()
                        // Procura fora da tela; o botão fica desligado enquanto procura.
                        AcaoDaVersaoNova.PROCURAR -> escopo.launch(Dispatchers.IO) {
                            procurando = true
                            // The finally resets the flag even if the search throws or is
                            // cancelled, so the button is never left disabled.
                            try { versaoNova.procurar() } finally { procurando = false }
                        }
                    }
                },
                habilitado = !procurando && !naTela.ocupado,
            )
        }
        if (naTela.comPassoAPasso)
            BotaoTerciario("Como liberar o Normetra no Windows", aoTocar = abrirPassoAPasso)
    }
}

// -- o passo a passo -----------------------------------------------------------

/** O passo a passo para liberar o app no Windows, numa folha sobre a tela. */
@ComposicaoForaDaCobertura
@Composable
fun PassoAPassoNoWindows(aoFechar: () -> Unit) {
    FolhaSobreATela(titulo = "Como liberar o Normetra no Windows", aoFechar = aoFechar) {
        // The sections are long, so the sheet scrolls inside the dialog.
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(PmSpacing.s3),
        ) {
            Text(PassoAPassoDoWindows.INTRODUCAO, style = PmType.corpo)
            PassoAPassoDoWindows.secoes.forEach { secao ->
                TituloDeSecao(secao.titulo)
                secao.passos.forEachIndexed { i, passo ->
                    Text(passo, style = PmType.corpo)
                    // Spacers go only between steps: three steps give two spacers, and an empty list draws
                    // nothing.
                    if (i < secao.passos.lastIndex)
                        Spacer(Modifier.height(PmSpacing.s1))
                }
                secao.alerta?.let { AvisoDeAlerta(it) }
            }
        }
    }
}
