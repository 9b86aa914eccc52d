package com.normetra.calculo

/**
 * Tabela tarifária usada pelo motor de cálculo.
 */
data class Tabela(
    val toleranciaEntradaMin: Int,
    val arredondamento: String,
    /** Valor do ticket perdido. */
    val valorTicketPerdido: Long?,
    val ticketPerdidoRegra: String,
    val regras: List<Regra>,
) {
    /**
     * MINUTO and the FRACAO_ ones are arredondamento values. The PERDIDO_ ones are
     * ticketPerdidoRegra values, both plain strings.
     */
    companion object {
        // ── Arredondamento ──
        const val MINUTO = "minuto"
        const val FRACAO_ACIMA = "fracao_acima"
        const val FRACAO_ABAIXO = "fracao_abaixo"

        // ── Ticket perdido ──
        const val PERDIDO_VALOR_FIXO = "valor_fixo"
        const val PERDIDO_DIARIA = "diaria"
        const val PERDIDO_CALCULADO_MAIS_FIXO = "calculado_mais_fixo"
    }
}
