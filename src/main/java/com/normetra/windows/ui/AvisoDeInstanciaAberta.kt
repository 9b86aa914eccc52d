/*
 * Shows a small fixed-size window saying this station already has the app open, and blocks until
 * that window is closed. Because `application` runs with `exitProcessOnExit = false`, closing the
 * window ends only the Compose application loop, and the caller's code carries on afterward.
 */
package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType

/**
 * Mostra o aviso de que o app já está aberto nesta estação, e devolve quando a janela fecha, sem encerrar o processo.
 */
@ComposicaoForaDaCobertura
fun avisarQueJaEstaAberto() = application(exitProcessOnExit = false) {
    // A floating 480×240 dp placement keeps the notice a small dialog-sized window rather than a
    // maximized one.
    val janela = rememberWindowState(
        size = DpSize(width = 480.dp, height = 240.dp),
        placement = WindowPlacement.Floating,
    )
    // Closing the window calls `exitApplication`, which is the only exit from the `application`
    // block, so the caller stays blocked until the user closes it.
    Window(
        state = janela,
        title = "Estacionamento — já está aberto",
        resizable = false,
        onCloseRequest = ::exitApplication,
    ) {
        Surface(modifier = Modifier.fillMaxSize()) {
            // Spacing of s4 with `CenterVertically` centres the title and text together within the
            // window's height.
            Column(
                modifier = Modifier.fillMaxSize().padding(PmSpacing.s8),
                verticalArrangement = Arrangement.spacedBy(PmSpacing.s4, Alignment.CenterVertically),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("A recepção já está aberta", style = PmType.titulo1)
                Text(
                    "Esta estação já tem uma janela aberta. Procure por ela.",
                    style = PmType.corpo,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
