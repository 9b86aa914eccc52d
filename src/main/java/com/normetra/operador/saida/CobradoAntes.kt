package com.normetra.operador.saida

/**
 * O que esta saída já cobrou antes: quantas cobranças e quanto foi pago.
 */
data class CobradoAntes(
    val cobrancas: Int,
    val pago: Long,
) {
    companion object {
        /**
         * Default in Calculado; pago 0 makes cobraADiferenca false and reabertura null.
         */
        val NADA = CobradoAntes(cobrancas = 0, pago = 0)
    }
}
