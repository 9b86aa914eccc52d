package com.normetra.operador.vistoria

/**
 * Em que ponto da estadia uma vistoria é tirada.
 */
enum class MomentoDaVistoria(
    /** Como o momento é identificado ao ser gravado e lido de volta. */
    val valor: String,
    /** O nome que se dá à vistoria. */
    val titulo: String,
    /** O nome curto do momento. */
    val nome: String
) {
    /**
     * valor is what gets stored. Renaming it makes stored records fail in doValor.
     */
    ENTRADA("entrada", "Vistoria", "Entrada"),
    SAIDA("saida", "Vistoria de saída", "Saída"),
    SINISTRO("sinistro", "Vistoria de sinistro", "Sinistro");

    companion object {
        /**
         * valores must stay unique. associateBy keeps only the last entry per key.
         */
        private val porValor = entries.associateBy { it.valor }

        /**
         * O momento com esse [valor]; lança exceção se não houver.
         */
        fun doValor(valor: String): MomentoDaVistoria = porValor.getValue(valor)

        /** O mesmo, mas devolve nulo quando o valor não é conhecido. */
        fun doValorOuNulo(valor: String): MomentoDaVistoria? = porValor[valor]
    }
}
