package com.normetra.calculo

/**
 * Regra de preço DINÂMICO, com prioridade e um efeito sobre o preço.
 */
data class RegraDinamica(
    val prioridade: Int,
    val efeito: String,
    val valor: Long,
    val aplicaContratos: Boolean = false,
) {
    /**
     * Values of efeito. VALOR_FIXO shares its string with Tabela.PERDIDO_VALOR_FIXO, which belongs
     * to a separate field.
     */
    companion object {
        const val MULTIPLICADOR = "multiplicador"
        const val ACRESCIMO_PCT = "acrescimo_pct"
        const val ACRESCIMO_VALOR = "acrescimo_valor"
        const val VALOR_FIXO = "valor_fixo"
    }
}
