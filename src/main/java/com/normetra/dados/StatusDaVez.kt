/*
 * Maps each queue status to its stored text and back through a lookup built once from the entries.
 */
package com.normetra.dados

/**
 * Situação do guardador na fila da vez.
 */
enum class StatusDaVez(val valor: String) {
    DISPONIVEL("disponivel"),

    EM_MANOBRA("em_manobra"),

    PAUSA("pausa"),

    OFFLINE("offline"),
    ;

    companion object {
        private val porValor = entries.associateBy { it.valor }

        /**
         * Text with no matching entry throws NoSuchElementException rather than returning null.
         */
        fun doValor(valor: String): StatusDaVez = porValor.getValue(valor)
    }
}
