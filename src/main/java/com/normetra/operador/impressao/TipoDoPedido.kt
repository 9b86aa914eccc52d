package com.normetra.operador.impressao

/** Tipo de um pedido de impressão, com o valor gravado para ele. */
enum class TipoDoPedido(val valor: String) {
    /**
     * valor is the stored string, separate from the constant name.
     */
    TICKET("ticket"),
    DOCUMENTO("documento"),
}
