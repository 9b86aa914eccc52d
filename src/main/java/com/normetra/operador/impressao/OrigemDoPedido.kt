package com.normetra.operador.impressao

/**
 * A `origem` do pedido do aparelho, pelo texto em [valor].
 */
enum class OrigemDoPedido(val valor: String) {
    ENTRADA("entrada"),
    REIMPRESSAO("reimpressao"),
    DOCUMENTO("documento"),
    ;

    companion object {
        /**
         * The match is exact and case-sensitive, so any other text throws
         * IllegalArgumentException.
         */
        fun doValor(valor: String): OrigemDoPedido = entries.firstOrNull { it.valor == valor }
            ?: throw IllegalArgumentException("origem desconhecida: $valor")
    }
}
