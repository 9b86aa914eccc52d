/*
 * Holds three header lambdas, each created once as an object val and calling Rotulo with a fixed
 * text, like the exits history labels.
 */
package com.normetra.windows.ui

import androidx.compose.runtime.Composable

// Column header labels of the yard table.
@Suppress("ktlint:standard:property-naming")
internal object ComposableSingletonsTelaDoPatio {
    internal val rotuloPlaca: @Composable () -> Unit =
        { Rotulo("Placa") }

    internal val rotuloEntrada: @Composable () -> Unit =
        { Rotulo("Entrada") }

    internal val rotuloTicket: @Composable () -> Unit =
        { Rotulo("Ticket") }
}
