package com.normetra.windows.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButtonColors
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.localPmAcao

@ComposicaoForaDaCobertura
@Composable
private fun coresDoRadioNoItemAtivo(): RadioButtonColors {
    // Selected color comes from the nearest provided localPmAcao; unselected colors keep the
    // Material defaults.
    val acao = localPmAcao.current
    return RadioButtonDefaults.colors(
        selectedColor = acao.sobreItemAtivo
    )
}

@ComposicaoForaDaCobertura
@Composable
private fun textoDaOpcao(escolhida: Boolean): Color {
    // Chosen options use the primary-container text color, others the surface one.
    return if (escolhida) {
        MaterialTheme.colorScheme.onPrimaryContainer
    } else {
        MaterialTheme.colorScheme.onSurface
    }
}
