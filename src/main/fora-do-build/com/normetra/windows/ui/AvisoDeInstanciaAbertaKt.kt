/*
 * Shows a small fixed-size desktop dialog, running as its own Compose application, that tells the
 * user Normetra is already open. Closing the window and pressing its button both end the whole
 * application.
 */
package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberDialogState
import com.normetra.tema.NormetraTheme
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType

/**
 * Aviso mostrado quando o Normetra já está aberto neste computador; fechar o aviso encerra o app.
 */
fun AvisoDeInstanciaAberta() {
    // The application call blocks until exitApplication runs, so the caller of this function waits
    // until the user dismisses the notice.
    application {
        // The title-bar close calls exitApplication instead of only hiding the window, because
        // this dialog is the only window in this application.
        DialogWindow(
            onCloseRequest = ::exitApplication,
            title = "Normetra já está aberto",
            icon = painterResource("icone/normetra.png"),
            state = rememberDialogState(size = DpSize(460.dp, 240.dp)),
        ) {
            // The theme is applied inside this window so the PmType styles used below resolve
            // within this separate composition.
            NormetraTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    Column(
                        modifier = Modifier.padding(PmSpacing.s6),
                        verticalArrangement = Arrangement.spacedBy(PmSpacing.s4),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            "O Normetra já está aberto neste computador.",
                            style = PmType.titulo3,
                        )
                        Text(
                            "Aguarde a janela aparecer. Se ela não aparecer, o app está aberto em " +
                                "outro usuário deste computador: feche-o lá para abrir aqui.",
                            style = PmType.corpo,
                        )
                        // Because this button is aligned to End inside a Start-aligned column,
                        // only it sits at the right edge. It exits the same way as the window's
                        // close button.
                        Button(onClick = ::exitApplication, modifier = Modifier.align(Alignment.End)) {
                            Text("Fechar")
                        }
                    }
                }
            }
        }
    }
}
