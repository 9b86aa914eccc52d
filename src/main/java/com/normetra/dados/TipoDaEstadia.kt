package com.normetra.dados

/**
 * Tipo de estadia.
 */
enum class TipoDaEstadia(val valor: String) {
    AVULSO("avulso"),
    MENSALISTA("mensalista"),
    RESERVA("reserva"),
    ;

    /**
     * A null or unknown tipo gives false, and so does a null contratoId; nothing throws.
     */
    companion object {
        /**
         * Se a estadia é de mensalista: o tipo tem de ser `mensalista` e o contrato tem de existir.
         */
        fun mensalista(
            tipo: String?,
            contratoId: String?,
        ): Boolean = tipo == MENSALISTA.valor && contratoId != null
    }
}
