package com.normetra.sync

import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * O envio parado por uma [falha], com o que ainda está na fila — os [pendentes].
 */
data class EnvioParado(
    val falha: FalhaDoEnvio,
    val pendentes: PendentesDaFila,
) {
    /** O aviso numa linha só, com a hora da falha no [fuso]. */
    fun texto(fuso: TimeZone): String {
        // Only hour and minute are shown, in the given zone, so the date and seconds are dropped.
        val hora = falha.em.toLocalDateTime(fuso)
        return "Envio parado: ${falha.motivo} às ${doisDigitos(hora.hour)}:${doisDigitos(hora.minute)}. ${pendentes.texto}."
    }
}
