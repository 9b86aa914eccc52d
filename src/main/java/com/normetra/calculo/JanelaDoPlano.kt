/*
 * Checks instants against a plan's weekly window and totals the stay time outside it, stepping
 * through the stay one minute slice at a time.
 */
package com.normetra.calculo

import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.toLocalDateTime

internal class JanelaDoPlano(
    val dias: List<Int>,
    val inicio: Int,
    val fim: Int,
    val diaInteiro: Boolean,
) {
    fun cobre(instanteMs: Long, zona: TimeZone): Boolean {
        val local = Instant.fromEpochMilliseconds(instanteMs).toLocalDateTime(zona)
        // isoDayNumber runs from Monday 1 to Sunday 7, so % 7 makes Sunday 0 and Saturday 6.
        var dia = local.dayOfWeek.isoDayNumber % 7
        if (!diaInteiro) {
            val minuto = local.hour * 60 + local.minute
            // With inicio 1320 and fim 360, both 23:30 and 03:00 pass the hour test, but 03:00 is
            // checked under the previous day, while 10:00 fails.
            if (inicio < fim) {
                if (minuto !in inicio until fim) return false
            } else if (minuto < fim) {
                // janela que vira a meia-noite: a madrugada pertence ao dia anterior
                dia = (dia + 7 - 1) % 7
            } else if (minuto < inicio) {
                return false
            }
        }
        // An empty dias list accepts every day.
        return dias.isEmpty() || dia in dias
    }

    // devolve o início do primeiro trecho fora da janela e o total fora, em ms
    fun foraDoHorario(entradaMs: Long, saidaMs: Long, zona: TimeZone): Pair<Long, Long> {
        var inicio = 0L
        var fora = 0L
        var instante = entradaMs
        while (instante < saidaMs) {
            // Each slice ends at the next whole minute or at saidaMs, so 90_500 steps to 120_000.
            val proximo = minOf(instante - instante % 60_000 + 60_000, saidaMs)
            if (!cobre(instante, zona)) {
                // Only the first outside slice sets inicio, and if nothing is outside, both
                // results stay 0.
                if (fora == 0L) inicio = instante
                fora += proximo - instante
            }
            instante = proximo
        }
        return inicio to fora
    }

    companion object {
        fun ler(p: Plano): JanelaDoPlano {
            // When both hours are empty, the window covers the whole day and is limited only by
            // dias.
            if (p.horaInicio.isEmpty() && p.horaFim.isEmpty()) {
                return JanelaDoPlano(p.diasSemana, 0, 0, diaInteiro = true)
            }
            if (p.horaInicio.isEmpty() || p.horaFim.isEmpty()) throw PlanoInvalido("sem início ou fim")
            val (inicio, fim) = try {
                lerJanela(p.horaInicio, p.horaFim)
            } catch (erro: ValorInvalido) {
                throw PlanoInvalido(erro.message!!, erro)
            }
            if (inicio == fim) throw PlanoInvalido("início igual ao fim")
            return JanelaDoPlano(p.diasSemana, inicio, fim, diaInteiro = false)
        }
    }
}
