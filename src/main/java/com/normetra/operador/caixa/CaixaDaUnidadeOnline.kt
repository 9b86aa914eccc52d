package com.normetra.operador.caixa

/**
 * Operações do caixa da unidade que dependem do servidor.
 *
 * A recusa da abertura já vem como mensagem pronta para mostrar.
 */
interface CaixaDaUnidadeOnline {
    /**
     * treinamento picks which mode's cashbox is opened; each mode is opened separately.
     */
    suspend fun abrir(
        fundoDeTroco: Long,
        treinamento: Boolean,
    ): AberturaDoCaixaDaUnidade

    /** Quem abriu o caixa do modo, se a rede disse; `null` no "não sei". */
    suspend fun quemAbriu(treinamento: Boolean): QuemAbriuOCaixa?
}
