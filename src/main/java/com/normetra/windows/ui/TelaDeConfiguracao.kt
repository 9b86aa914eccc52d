/*
 * Renders a full-screen notice that the app was built without required configuration, then one
 * divided row per reported problem. The column is padded and capped in width, and the heading,
 * hint and problem texts all use PmType styles.
 */
package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.normetra.operador.configuracao.ProblemaDeConfiguracao
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType

/**
 * Mostra os [problemas] de configuração com que o app foi gerado e diz como gerá-lo de novo.
 */
@ComposicaoForaDaCobertura
@Composable
fun TelaDeConfiguracaoIncompleta(problemas: List<ProblemaDeConfiguracao>) {
    // widthIn comes after padding, so this 720.dp limit applies to the content inside the padding.
    // The whole column can be 720.dp plus twice s8 wide.
    val larguraDoTexto = 720.dp

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .padding(PmSpacing.s8)
                .widthIn(max = larguraDoTexto),
            verticalArrangement = Arrangement.spacedBy(PmSpacing.s4),
        ) {
            Text("Configuração incompleta", style = PmType.titulo1)
            Text(
                "Este app foi gerado sem a configuração abaixo. " +
                    "Gere o app de novo com ela (scripts/compilar.sh).",
                style = PmType.corpo,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Each problem gets a divider above it, so an empty list shows only the heading and
            // the hint, with no divider.
            problemas.forEach {
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Text(it.texto, style = PmType.corpo)
            }
        }
    }
}
