package com.normetra.operador.caixa

/** Resultado da abertura do caixa da unidade: aberto, ou recusado com o motivo. */
sealed interface AberturaDoCaixaDaUnidade {
    data object Aberta : AberturaDoCaixaDaUnidade

    /**
     * Refusal carries only the free-text motivo, with no structured cause.
     */
    data class Recusada(val motivo: String) : AberturaDoCaixaDaUnidade
}
