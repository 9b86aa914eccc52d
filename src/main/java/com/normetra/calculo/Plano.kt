package com.normetra.calculo

/**
 * O horário contratado pelo mensalista. Formato bruto; quem normaliza é
 * [JanelaDoPlano].
 */
data class Plano(
    /** Os dias da semana em que o plano vale. */
    val diasSemana: List<Int> = emptyList(),
    /** Hora em que o horário contratado começa. */
    val horaInicio: String = "",
    /** Hora em que o horário contratado termina. */
    val horaFim: String = "",
    /**
     * Tolerância, em minutos, fora do horário do plano: até ela, o tempo fora
     * não é cobrado como avulso.
     */
    val toleranciaForaHorarioMin: Int,
)
