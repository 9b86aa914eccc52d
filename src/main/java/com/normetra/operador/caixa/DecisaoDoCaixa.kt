package com.normetra.operador.caixa

/** Resultado da decisão do caixa: caixa a usar, nenhum caixa ou impedimento. */
sealed interface DecisaoDoCaixa {
    data class Caixa(val caixa: CaixaAberto) : DecisaoDoCaixa
    data object SemCaixa : DecisaoDoCaixa
    /**
     * Unlike SemCaixa, carries the reason no caixa may be used.
     */
    data class Impedido(val motivo: ImpedimentoDoCaixa) : DecisaoDoCaixa
}
