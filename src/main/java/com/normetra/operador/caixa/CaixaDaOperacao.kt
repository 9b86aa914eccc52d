package com.normetra.operador.caixa

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/** O modo do caixa e a decisão de [QueCaixaUsar] juntos: em qual caixa a operação vende. */
data class CaixaDaOperacao(
    val modo: ModoDoCaixa,
    val decisao: DecisaoDoCaixa,
) {
    /** O caixa da decisão; nulo quando a decisão não é um [DecisaoDoCaixa.Caixa]. */
    val caixa: CaixaAberto? get() = (decisao as? DecisaoDoCaixa.Caixa)?.caixa

    /**
     * combine emits nothing until modo, abertos and treinamento have each emitted once. After
     * that, any one emission re-runs the decision with the latest values of the other two.
     * usuarioId and aparelhoId stay fixed for the flow's life.
     */
    companion object {
        /**
         * Observa o caixa em que a operação vende, decidido por [QueCaixaUsar.decidir]
         * a cada mudança de [modo], [abertos] ou [treinamento].
         *
         * - [usuarioId] e [aparelhoId] são o operador e o aparelho passados à decisão.
         */
        fun observar(
            modo: Flow<ModoDoCaixa>,
            abertos: Flow<List<CaixaAberto>>,
            treinamento: Flow<Boolean>,
            usuarioId: String,
            aparelhoId: String,
        ): Flow<CaixaDaOperacao> =
            combine(modo, abertos, treinamento) { atual, caixas, emTreinamento ->
                CaixaDaOperacao(atual, QueCaixaUsar.decidir(atual, usuarioId, aparelhoId, emTreinamento, caixas))
            }
    }
}
