package com.normetra.operador.reserva

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

/**
 * Reserva aberta, já com o instante do início.
 */
internal class ReservaAberta(
    val reserva: ReservaNaEntrada,
    val inicioEm: Instant?,
    val toleranciaMin: Long,
) {
    /** Quão perto do início na janela de chegada, ou null se está fora dela. */
    fun distanciaNaJanela(momento: Instant): Duration? {
        // Without a start instant the reservation never matches any moment.
        val inicio = inicioEm ?: return null
        val naJanela =
            momento >= inicio - ANTECEDENCIA_DA_RESERVA_MIN.minutes &&
                momento < inicio + toleranciaMin.minutes
        // Absolute distance ranks early and late arrivals alike. Start 10:00, tolerance 30: 09:30
        // is in the window, 10:30 is not.
        return if (naJanela) (inicio - momento).absoluteValue else null
    }
}
