package com.normetra.operador.caixa

/**
 * A fachada de escrita do caixa.
 */
interface OperacoesDoCaixa {
    /**
     * Abertura do caixa do operador.
     */
    suspend fun abrir(abertura: AberturaDoCaixa)

    /**
     * Fechamento do caixa.
     */
    suspend fun fechar(fechamento: FechamentoDoCaixa)

    /**
     * Fechamento do caixa aberto por outro operador neste aparelho, seguido da
     * abertura do caixa de quem chegou.
     */
    suspend fun trocarDeOperador(fechamento: FechamentoDoCaixa, abertura: AberturaDoCaixa)
}
