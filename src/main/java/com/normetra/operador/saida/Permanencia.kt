package com.normetra.operador.saida

import kotlin.time.Instant

/**
 * A permanência da estadia, em texto.
 */
object Permanencia {
    /** A permanência, arredondada para cima ao minuto. */
    fun texto(entrada: Instant, saida: Instant): String =
        deMinutos(((saida - entrada).inWholeMilliseconds + 60_000L - 1L).div(60_000L).toInt())

    /** O formato da permanência — "4 min", "2 h", "3 h 25 min". */
    fun deMinutos(minutos: Int): String {
        // Whole hours and leftover minutes: 205 gives 3 and 25, shown as "3 h 25 min".
        val h = minutos / 60
        val m = minutos % 60
        return when {
            // Zero minutes shows as "0 min".
            h == 0 -> "$m min"
            m == 0 -> "$h h"
            else -> "$h h $m min"
        }
    }
}
