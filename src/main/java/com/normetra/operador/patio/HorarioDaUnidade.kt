/*
 * Turns timestamp strings and instants into operator-facing text in the unit's time zone. The text
 * entry points parse with Timestamptz.ler and return the raw text when parsing fails. They drop
 * the date when the instant's local date equals that of the injected clock. data, hora and
 * dataEHora all build their pieces from the same local conversion.
 */
package com.normetra.operador.patio

import com.normetra.dados.Timestamptz
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant

/**
 * Formata instantes no fuso da unidade, em linguagem de operador. A data só
 * aparece quando o instante não é do mesmo dia que o agora.
 *
 * O agora vem de fora, para a comparação de dias não depender do relógio do aparelho.
 */
class HorarioDaUnidade(
    fusoHorario: String,
    private val agora: () -> Instant,
) {
    /**
     * TimeZone.of throws for an unknown zone id, so a bad fusoHorario fails when the object is
     * built.
     */
    private val fuso = TimeZone.of(fusoHorario)

    /** `14:05` para hoje, `09/07 14:05` para outro dia (horário da entrada). */
    fun daEntrada(texto: String): String {
        val instante = Timestamptz.ler(texto) ?: return texto
        val horario = hora(instante)
        // Days are compared in the unit's zone, so an instant from late the previous local day
        // still shows its date, even if it was only minutes ago.
        return if (local(instante).date == local(agora()).date) {
            horario
        } else {
            "${data(instante)} $horario"
        }
    }

    /** `às 14:05` para hoje, `em 09/07 às 14:05` para outro dia (frases soltas). */
    fun quando(texto: String): String {
        val instante = Timestamptz.ler(texto) ?: return texto
        val horario = "às ${hora(instante)}"
        return if (local(instante).date == local(agora()).date) {
            horario
        } else {
            "em ${data(instante)} $horario"
        }
    }

    /** `DD/MM`, no fuso da unidade. */
    fun data(instante: Instant): String {
        val momento = local(instante)
        return "${momento.day.comDoisDigitos()}/${momento.month.number.comDoisDigitos()}"
    }

    /** `DD/MM/AAAA HH:MM`, no fuso da unidade. */
    fun dataEHora(instante: Instant): String {
        val momento = local(instante)
        // Reuses data and appends the year after its DD/MM, then adds HH:MM after a space.
        return "${data(instante)}/${momento.year} ${hora(instante)}"
    }

    /** `HH:MM` no fuso da unidade. */
    fun hora(instante: Instant): String {
        val momento = local(instante)
        return "${momento.hour.comDoisDigitos()}:${momento.minute.comDoisDigitos()}"
    }

    private fun local(instante: Instant): LocalDateTime = instante.toLocalDateTime(fuso)
}

/*
 * Two-digit zero padding shared by the unit's time formatting.
 */
private const val DIGITOS = 2

/** Zero à esquerda até os dois dígitos (`9` vira `09`). */
fun Int.comDoisDigitos(): String = toString().padStart(DIGITOS, '0')
