package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType
import com.normetra.windows.versao.EstadoDaVersaoNova

/**
 * A tela cheia do modo de atualização obrigatória: o app instalado não é mais aceito.
 *
 * O texto diz três coisas, nessa ordem: o que aconteceu, que o que já foi registrado sobe ao servidor depois da
 * atualização, e o que fazer com a versão nova.
 */
@ComposicaoForaDaCobertura
@Composable
fun TelaDeAtualizacaoObrigatoria(
    mensagem: String,
    versaoNova: EstadoDaVersaoNova,
    agir: (AcaoDaVersaoNova) -> Unit,
    abrirPassoAPasso: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize()) {
        // The padding sits outside the 720 dp cap, so the text column never grows past 720 dp on a
        // wide window and stays aligned to the left.
        Column(
            modifier = Modifier.padding(PmSpacing.s8).widthIn(max = 720.dp),
            verticalArrangement = Arrangement.spacedBy(PmSpacing.s4),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = mensagem, style = PmType.titulo1)
            // This fixed text is the middle of the three messages. It comes after the reason in
            // mensagem and before the new-version actions.
            Text(
                text = "Esta versão do app não é mais aceita pela rede. O que já foi registrado no " +
                    "computador fica guardado e sobe ao servidor depois da atualização.",
                style = PmType.corpo,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The actions on the new version come last. The step-by-step guide is reached only
            // through abrirPassoAPasso, passed on unchanged.
            VersaoNovaNaTelaObrigatoria(versaoNova, agir, abrirPassoAPasso)
        }
    }
}
