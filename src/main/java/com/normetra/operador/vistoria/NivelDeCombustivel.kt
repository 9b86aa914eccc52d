package com.normetra.operador.vistoria

/**
 * O nível de combustível, em oitavos de tanque, de 0 (vazio) a 8 (cheio).
 *
 * Declarado na ordem da escala.
 */
enum class NivelDeCombustivel(
    /** A medida em oitavos. */
    val oitavos: Int,
    /** O texto mostrado para o nível. */
    val rotulo: String
) {
    /**
     * Ordinal equals oitavos, e.g. MEIO is ordinal 4 and 4 eighths. Keep the declaration order.
     */
    VAZIO(0, "Vazio"),
    UM_OITAVO(1, "1/8"),
    UM_QUARTO(2, "1/4"),
    TRES_OITAVOS(3, "3/8"),
    MEIO(4, "1/2"),
    CINCO_OITAVOS(5, "5/8"),
    TRES_QUARTOS(6, "3/4"),
    SETE_OITAVOS(7, "7/8"),
    CHEIO(8, "Cheio");

    companion object {
        /**
         * Only 0 to 8 are keys. dosOitavos(9) throws NoSuchElementException.
         */
        private val porOitavos = entries.associateBy { it.oitavos }

        /** O nível com essa medida; lança exceção se não houver. */
        fun dosOitavos(oitavos: Int): NivelDeCombustivel = porOitavos.getValue(oitavos)
    }
}
