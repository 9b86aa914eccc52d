package com.normetra.windows.ui

import com.normetra.operador.caixa.EstadoDoCaixa
import com.normetra.operador.caixa.EtapaDaTroca
import com.normetra.operador.caixa.SituacaoDoCaixa

/**
 * As teclas do caixa: o que o Enter faz na situação atual e quando os
 * dígitos vão para o campo de valor.
 */
object TeclasDoCaixa {

    /** Situações em que os dígitos vão para o campo de valor. */
    private val comValor = setOf(
        SituacaoDoCaixa.FECHADO,
        SituacaoDoCaixa.ABERTO,
        SituacaoDoCaixa.DE_OUTRO_OPERADOR,
        SituacaoDoCaixa.CAIXA_DA_UNIDADE_FECHADO,
    )

    /**
     * O que o Enter faz na situação atual.
     *
     * No caixa fechado ele abre. No caixa aberto ou de outro operador ele
     * fecha, salvo na etapa do fundo de troco, em que abre. Nas demais
     * situações não faz nada.
     */
    fun doEnter(estado: EstadoDoCaixa): EnterDoCaixa = when {
        // The closed situations are tested first, so they always open, whatever the exchange stage
        // is.
        estado.situacao == SituacaoDoCaixa.FECHADO ||
                estado.situacao == SituacaoDoCaixa.CAIXA_DA_UNIDADE_FECHADO -> EnterDoCaixa.ABRIR
        // This must stay before the ABERTO test. In the FUNDO_DE_TROCO stage only open or
        // other-operator tills open; other situations do nothing.
        estado.etapaDaTroca == EtapaDaTroca.FUNDO_DE_TROCO &&
                (estado.situacao == SituacaoDoCaixa.ABERTO ||
                        estado.situacao == SituacaoDoCaixa.DE_OUTRO_OPERADOR) -> EnterDoCaixa.ABRIR
        estado.situacao == SituacaoDoCaixa.ABERTO ||
                estado.situacao == SituacaoDoCaixa.DE_OUTRO_OPERADOR -> EnterDoCaixa.FECHAR
        else -> EnterDoCaixa.NADA
    }

    /**
     * Aperta o Enter no estado atual, chamando [abrir] ou [fechar] conforme
     * [doEnter].
     */
    fun enter(estado: EstadoDoCaixa, abrir: () -> Unit, fechar: () -> Unit) = when (doEnter(estado)) {
        EnterDoCaixa.ABRIR -> abrir()
        EnterDoCaixa.FECHAR -> fechar()
        // With NADA neither callback runs.
        EnterDoCaixa.NADA -> Unit
    }

    /**
     * Se os dígitos vão para o campo de valor na situação atual.
     */
    fun digitaOValor(estado: EstadoDoCaixa): Boolean =
        estado.situacao in comValor
}
