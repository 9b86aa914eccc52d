package com.normetra.operador.vistoria

/**
 * As avarias que o operador pode escolher: [valor] é o código da avaria e
 * [rotulo], o texto mostrado.
 */
enum class TipoDeAvaria(val valor: String, val rotulo: String) {
    /**
     * Changing a valor changes which code doValor accepts.
     */
    RISCO("risco", "Risco"),
    AMASSADO("amassado", "Amassado"),
    TRINCADO("trincado", "Trincado"),
    QUEBRADO("quebrado", "Quebrado"),
    FALTANDO("faltando", "Faltando"),
    SUJEIRA("sujeira", "Sujeira"),
    OUTRO("outro", "Outro");

    companion object {
        /**
         * Built once, so valor must stay unique, since a repeated key keeps only the last entry.
         */
        private val porValor = entries.associateBy(TipoDeAvaria::valor)

        /**
         * A avaria com este [valor]. Lança [NoSuchElementException] se nenhuma
         * tiver esse valor.
         */
        fun doValor(valor: String): TipoDeAvaria = porValor.getValue(valor)
    }
}
