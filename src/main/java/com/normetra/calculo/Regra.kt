package com.normetra.calculo

/**
 * Uma regra comercial da operação. O campo [tipo] escolhe a mecânica; os demais
 * parâmetros só valem conforme o tipo.
 */
data class Regra(
    /** Mecânica da regra — uma das constantes abaixo. */
    val tipo: String,

    /** Categoria de veículo a que se aplica. */
    val categoria: String = "",

    /** Setor a que se aplica. */
    val setor: String = "",

    /** Dias da semana em que a regra vale. */
    val diasSemana: List<Int> = emptyList(),

    /** Hora (HH:MM) do início da vigência. */
    val horaInicio: String = "",

    /** Hora (HH:MM) do fim da vigência. */
    val horaFim: String = "",

    /** Janela da faixa em minutos. */
    val minutosDe: Int = 0,
    val minutosAte: Int = 0,

    /** "fracao_adicional": minutos por fração. */
    val fracaoMin: Int = 0,

    val periodoHoras: Int = 0,

    val valor: Long,
) {
    /**
     * Values of tipo. A new mechanic must also be listed in SUPORTADAS, since that set names the
     * types the engine implements.
     */
    companion object {
        // ── Mecânicas leves ──
        const val FAIXA_INICIAL = "faixa_inicial"
        const val FRACAO_ADICIONAL = "fracao_adicional"
        const val TETO_PERIODO = "teto_periodo"

        // ── Mecânicas de turno/pernoite ──
        const val DIARIA = "diaria"
        /**
         * This string equals Tabela.PERDIDO_DIARIA, but that one is a ticketPerdidoRegra value,
         * not a tipo.
         */
        const val PERNOITE = "pernoite"
        const val VALOR_FIXO_PERIODO = "valor_fixo_periodo"

        /** Tipos que o motor já implementa. */
        internal val SUPORTADAS = setOf(
            FAIXA_INICIAL,
            FRACAO_ADICIONAL,
            TETO_PERIODO,
            DIARIA,
            PERNOITE,
            VALOR_FIXO_PERIODO,
        )
    }
}
