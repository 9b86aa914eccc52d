/*
 * Discount record made of a type string, with amount and minutes both defaulting to zero.
 */
package com.normetra.calculo

data class Desconto(
    val tipo: String,
    val valor: Long = 0,
    val minutos: Int = 0,
) {
    companion object {
        const val PERCENTUAL = "percentual"
        const val VALOR = "valor"
        const val PRECO_FIXO = "preco_fixo"
        const val MINUTOS_GRATIS = "minutos_gratis"
    }
}
