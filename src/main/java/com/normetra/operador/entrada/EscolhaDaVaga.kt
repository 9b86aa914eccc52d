package com.normetra.operador.entrada

/**
 * Como o operador escolheu a vaga — TRÊS estados, não um sentinela: a vaga sugerida, nenhuma vaga,
 * ou uma vaga escolhida pelo id.
 */
internal sealed interface EscolhaDaVaga {
    data object Sugerida : EscolhaDaVaga

    data object Nenhuma : EscolhaDaVaga

    /**
     * Equality compares only the id, so same-spot choices are equal.
     */
    data class Escolhida(val id: String) : EscolhaDaVaga
}
