package com.normetra.operador.desconto

/** Escala fixa do percentual: 10000 = 100%. */
private const val ESCALA_DO_PERCENTUAL = 10_000L

/**
 * Teto de desconto do papel num ticket. O desconto cabe só se
 * couber em todos os limites definidos. Sem nenhum limite, nenhum
 * desconto cabe.
 */
data class LimiteDoPapel(
    /** Em centésimos do % (5000 = 50%); null sem teto. */
    val percentual: Long?,
    /** Em centavos; null sem teto. */
    val valor: Long?,
) {
    /** O desconto cabe neste limite para o valor bruto dado? */
    fun cabe(desconto: Long, valorBruto: Long): Boolean {
        if (percentual == null && valor == null) return false
        // Cross-multiplied so no integer division rounds. With 5000 (50%) on 1000 centavos, 500
        // fits (5,000,000 on both sides) and 501 does not.
        val dentroDoPercentual = percentual == null ||
            desconto * ESCALA_DO_PERCENTUAL <= valorBruto * percentual
        val dentroDoValor = valor == null || desconto <= valor
        return dentroDoPercentual && dentroDoValor
    }
}
