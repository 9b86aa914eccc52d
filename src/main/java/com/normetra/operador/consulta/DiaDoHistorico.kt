package com.normetra.operador.consulta

import com.normetra.operador.patio.comDoisDigitos
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.minus
import kotlinx.datetime.number
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * Um dia-calendário do histórico.
 */
public data class DiaDoHistorico(public val data: LocalDate) : Comparable<DiaDoHistorico> {
    /** Como o dia aparece no histórico: `dd/MM/aaaa`. */
    public val rotulo: String
        get() = "${data.day.comDoisDigitos()}/${data.month.number.comDoisDigitos()}/${data.year}"

    /** O nome do dia da semana. */
    public val diaDaSemana: String
        get() = DIAS_DA_SEMANA.getValue(data.dayOfWeek)

    /** O dia anterior. */
    public val anterior: DiaDoHistorico
        get() = DiaDoHistorico(data.minus(1, DateTimeUnit.DAY))

    /** O dia seguinte. */
    public val seguinte: DiaDoHistorico
        get() = DiaDoHistorico(data.plus(1, DateTimeUnit.DAY))

    /** O instante em que o dia começa, no UTC. */
    public val emMilissegundosUtc: Long
        get() = data.atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds()

    /** O instante em que o dia começa, no fuso dado. */
    public fun inicio(fuso: TimeZone): Instant = data.atStartOfDayIn(fuso)

    /**
     * O dia mais antigo que a consulta vasculha. Sem placa, o próprio dia; com placa, três dias
     * antes.
     */
    public fun primeiroDia(comPlaca: Boolean): DiaDoHistorico =
        if (comPlaca) DiaDoHistorico(data.minus(3, DateTimeUnit.DAY)) else this

    /**
     * Orders by date alone, so sorting gives chronological order. Since `data` is the only field,
     * `compareTo` returns zero exactly when `equals` is true.
     */
    override fun compareTo(other: DiaDoHistorico): Int = data.compareTo(other.data)

    /**
     * `deMilissegundosUtc` reverses `emMilissegundosUtc`, so 1970-01-02 gives 86400000 and
     * 86400000 gives that day back. `de` reads the zone by its id, so an unknown id makes
     * `TimeZone.of` throw.
     */
    public companion object {
        /** O dia em que um instante cai no fuso dado. */
        public fun de(instante: Instant, fusoHorario: String): DiaDoHistorico =
            DiaDoHistorico(instante.toLocalDateTime(TimeZone.of(fusoHorario)).date)

        /** O dia de um instante em milissegundos, tomado no UTC. */
        public fun deMilissegundosUtc(milissegundos: Long): DiaDoHistorico =
            DiaDoHistorico(Instant.fromEpochMilliseconds(milissegundos).toLocalDateTime(TimeZone.UTC).date)
    }
}
