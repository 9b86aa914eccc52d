/*
 * Stateless full-screen error view that shows a fixed title, the caller's message and a retry
 * button whose click runs the caller's tentarDeNovo callback. It keeps no state, so retrying and
 * choosing what to show next are left to the caller.
 */
package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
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

/**
 * Tela mostrada quando o cofre deste computador não pode ser aberto, com a
 * mensagem recebida e um botão para tentar de novo.
 */
@ComposicaoForaDaCobertura
@Composable
fun TelaDoCofreIndisponivel(mensagem: String, tentarDeNovo: () -> Unit) {
    // Fills the whole window with the theme background, so nothing behind this screen shows
    // through.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        // Content is capped at 720 dp wide and aligned to the start, so on wide windows it does
        // not stretch across the window.
        Column(
            modifier = Modifier
                .padding(PmSpacing.s6)
                .widthIn(max = 720.dp),
            verticalArrangement = Arrangement.spacedBy(PmSpacing.s4),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Não foi possível abrir o cofre deste computador", style = PmType.titulo3)
            Text(mensagem, style = PmType.corpo)
            Button(onClick = tentarDeNovo) { Text("Tentar de novo") }
        }
    }
}
