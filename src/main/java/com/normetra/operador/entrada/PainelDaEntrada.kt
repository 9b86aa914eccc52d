package com.normetra.operador.entrada

/**
 * Qual das decisões o operador está tomando.
 */
enum class PainelDaEntrada {
    /**
     * Escolhas.painel holds one of these, or null by default.
     */
    VAGA,
    VEICULO,
    COR,
    CATEGORIA,
}
