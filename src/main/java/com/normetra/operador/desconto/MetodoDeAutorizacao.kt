package com.normetra.operador.desconto

/** Como um desconto saiu autorizado. */
enum class MetodoDeAutorizacao(val valor: String) {
    /**
     * Each valor is the lowercase form of its constant name.
     */
    DENTRO_LIMITE("dentro_limite"),
    ONLINE("online"),
}
