package com.normetra.operador.desconto

/** Tipo do desconto manual: desconto comum ou cortesia. */
enum class TipoDoManual(val valor: String, val rotulo: String) {
    /**
     * valor is the lowercase code. rotulo is the Portuguese display text.
     */
    MANUAL("manual", "Desconto manual"),
    CORTESIA("cortesia", "Cortesia"),
}
