package com.normetra.operador.mensalista

import kotlin.text.Regex

/**
 * O horário que o plano libera para o mensalista.
 *
 * @param horaInicio e [horaFim] começando por "HH:MM".
 * @param toleranciaMin folga, em minutos, aceita antes do início e depois do fim do horário.
 */
internal class HorarioDoPlano(
    diasSemana: String?,
    horaInicio: String?,
    horaFim: String?,
    private val toleranciaMin: Int,
) {
    /**
     * Any digit run is a day, and an empty set means every day.
     */
    private val dias: Set<Int> =
        diasSemana?.let { NUMERO.findAll(it).map { n -> n.value.toInt() }.toSet() } ?: emptySet()
    /**
     * Unparseable times become null, which drops the time window.
     */
    private val inicio = horaInicio?.let(::minutoDoDia)
    private val fim = horaFim?.let(::minutoDoDia)

    /**
     * `true` quando o instante cai no horário do plano. Sem janela definida, o contrato vale 24h.
     *
     * @param minutoDoDia instante medido do zero da meia-noite, no fuso da operação.
     */
    fun dentro(
        diaDaSemana: Int,
        minutoDoDia: Int,
    ): Boolean =
        (dias.isEmpty() || diaDaSemana in dias) &&
            dentroDoHorario(minutoDoDia)

    private fun dentroDoHorario(minuto: Int): Boolean {
        if (inicio == null || fim == null) return true
        // Overnight windows wrap: 22:00 to 06:00 with a 15 min tolerance gives 480 + 30 = 510
        // minutes.
        val duracao = ((fim - inicio + MINUTOS_POR_DIA - 1) % MINUTOS_POR_DIA) + 1 + 2 * toleranciaMin
        // Counted from inicio minus the tolerance, so 05:50 gives 485, still inside.
        val desdeOInicio = (minuto - inicio + toleranciaMin + MINUTOS_POR_DIA) % MINUTOS_POR_DIA
        // Uma janela de 24h já cobre o dia inteiro: a conta do mod zeraria aqui.
        return duracao >= MINUTOS_POR_DIA || desdeOInicio < duracao
    }

    private fun minutoDoDia(hora: String): Int? =
        HORA.find(hora)?.let {
            val (horas, minutos) = it.destructured
            horas.toInt() * MINUTOS_POR_HORA + minutos.toInt()
        }
}

internal const val MINUTOS_POR_HORA = 60

internal const val MINUTOS_POR_DIA = 1440

internal val NUMERO = Regex("\\d+")

/**
 * Anchored only at the start, so seconds after HH:MM are ignored.
 */
internal val HORA = Regex("^(\\d{2}):(\\d{2})")
