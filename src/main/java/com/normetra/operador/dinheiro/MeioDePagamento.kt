package com.normetra.operador.dinheiro

/**
 * A forma do pagamento: o valor transmitido e o rótulo mostrado ao operador.
 */
enum class MeioDePagamento(val valor: String, val rotulo: String) {
    /**
     * The first argument is the transmitted value that rotuloDe matches exactly, case included; an
     * unmatched value is shown raw instead of a label.
     */
    DINHEIRO("dinheiro", "Dinheiro"),
    CREDITO("credito", "Crédito"),
    DEBITO("debito", "Débito"),
    PIX("pix", "Pix"),
    ;

    /** Verdadeiro só para o pagamento em dinheiro. */
    val emDinheiro: Boolean get() = this == DINHEIRO

    companion object {
        /**
         * O rótulo de uma forma dada pelo seu valor. Uma forma desconhecida
         * volta como veio — melhor mostrar o valor cru do que inventar um rótulo.
         */
        fun rotuloDe(valor: String): String =
            entries.firstOrNull { it.valor == valor }?.rotulo ?: valor
    }
}
