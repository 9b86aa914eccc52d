package com.normetra.operador.caixa

/** Por que o caixa está fechando. */
enum class MotivoDoFechamento(val valor: String) {
    /**
     * Each valor is its entry name in lowercase.
     */
    FIM_TURNO("fim_turno"),
    TROCA_OPERADOR("troca_operador")
}
