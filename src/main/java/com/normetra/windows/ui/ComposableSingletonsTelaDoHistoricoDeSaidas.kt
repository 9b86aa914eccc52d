/*
 * Holds nine header-label lambdas, each a fixed composable that passes one literal text to Rotulo.
 * Because they are vals in an object, each lambda is created once on first use of the object, and
 * every read returns that same instance.
 */
package com.normetra.windows.ui

import androidx.compose.runtime.Composable

// Column header labels of the exits history table.
@Suppress("ktlint:standard:property-naming")
internal object ComposableSingletonsTelaDoHistoricoDeSaidas {
    internal val rotuloPlaca: @Composable () -> Unit =
        { Rotulo("Placa") }

    internal val rotuloVeiculo: @Composable () -> Unit =
        { Rotulo("Veículo") }

    internal val rotuloEntrada: @Composable () -> Unit =
        { Rotulo("Entrada") }

    internal val rotuloSaida: @Composable () -> Unit =
        { Rotulo("Saída") }

    internal val rotuloPermanencia: @Composable () -> Unit =
        { Rotulo("Permanência") }

    internal val rotuloVaga: @Composable () -> Unit =
        { Rotulo("Vaga") }

    internal val rotuloTicket: @Composable () -> Unit =
        { Rotulo("Ticket") }

    internal val rotuloValor: @Composable () -> Unit =
        { Rotulo("Valor") }

    /**
     * This is the only multi-word header, and its text reaches Rotulo whole, like the others.
     */
    internal val rotuloTicketDoCliente: @Composable () -> Unit =
        { Rotulo("Ticket do cliente") }
}
