/*
 * Shows a printed ticket full-screen inside a dialog, where both a dismiss request and the close
 * button call the same aoFechar callback. The QR and barcode modules are computed once per ticket
 * and passed down to the shared ticket content, which is drawn in a fixed light theme inside a
 * centered, width-capped column that scrolls.
 */
package com.normetra.windows.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.normetra.operador.impressao.GeradorDeQr
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.NormetraTheme
import com.normetra.tema.PmPalette
import com.normetra.tema.PmSpacing
import com.normetra.ticket.Code128
import com.normetra.ticket.TicketImpresso

@ComposicaoForaDaCobertura
@Composable
fun TicketNaTelaCheia(ticket: TicketImpresso, aoFechar: () -> Unit) {
    Dialog(
        onDismissRequest = aoFechar,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // The remember key is the ticket, so the modules are recomputed only when a different
        // ticket is shown; a ticket without qr yields null here.
        val modulosDoQr = remember(ticket) { ticket.qr?.let { GeradorDeQr.modulos(it) } }
        val modulosDoCodigoDeBarras = remember(ticket) { Code128.modulos(ticket.numero) }
        // dark is fixed to false, so the ticket keeps light colors even when the app is in dark
        // mode.
        NormetraTheme(dark = false) {
            Box(
                modifier = Modifier.fillMaxSize().background(PmPalette.neutro0),
                contentAlignment = Alignment.Center
            ) {
                // The width cap keeps the ticket narrow on wide screens, and scrolling keeps the
                // close button reachable when the content is taller than the screen.
                Column(
                    modifier = Modifier
                        .widthIn(max = MedidasDoTicketNaTela.larguraMaxima)
                        .verticalScroll(rememberScrollState())
                ) {
                    com.normetra.ui.ConteudoDoTicketNaTela(
                        ticket = ticket,
                        modulosDoQr = modulosDoQr,
                        modulosDoCodigoDeBarras = modulosDoCodigoDeBarras,
                        modifier = Modifier.fillMaxWidth()
                    )
                    BotaoPrimario(
                        texto = "Fechar",
                        aoTocar = aoFechar,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = PmSpacing.s5, vertical = PmSpacing.s3))
                }
            }
        }
    }
}
