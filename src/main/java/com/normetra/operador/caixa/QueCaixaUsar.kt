package com.normetra.operador.caixa

/**
 * De qual caixa o operador acompanha, ou o que o impede de ter um.
 */
object QueCaixaUsar {

    fun decidir(
        modo: ModoDoCaixa,
        usuarioId: String,
        aparelhoId: String,
        treinamento: Boolean,
        caixas: List<CaixaAberto>,
    ): DecisaoDoCaixa = when (modo) {
        ModoDoCaixa.SEM_CAIXA -> DecisaoDoCaixa.SemCaixa
        ModoDoCaixa.UNIDADE -> daUnidade(treinamento, caixas)
        // Operator mode drops every unit caixa, so an open unit caixa never counts as the
        // operator's.
        ModoDoCaixa.OPERADOR -> doOperador(usuarioId, aparelhoId, treinamento, caixas.filterNot { it.daUnidade })
    }

    /**
     * Na unidade sem caixa por operador o caixa é um só, o da unidade.
     *
     * Filtra pelo modo antes de tomar o mais novo, para que um caixa do
     * outro modo não sombreie o deste.
     */
    private fun daUnidade(
        treinamento: Boolean,
        caixas: List<CaixaAberto>,
    ): DecisaoDoCaixa {
        // A unit caixa open only in the other mode gives ABRIR_CAIXA_DA_UNIDADE, not
        // CAIXA_DE_OUTRO_MODO.
        val doModo = maisNovo(caixas.filter { it.daUnidade && it.treinamento == treinamento })
        return if (doModo == null) {
            DecisaoDoCaixa.Impedido(ImpedimentoDoCaixa.ABRIR_CAIXA_DA_UNIDADE)
        } else {
            DecisaoDoCaixa.Caixa(doModo)
        }
    }

    /**
     * Seu caixa é o mais novo aberto neste aparelho, se for do seu usuário e
     * do modo atual. Sem caixa neste aparelho, um caixa seu aberto em outro
     * aparelho impede abrir aqui.
     */
    private fun doOperador(
        usuarioId: String,
        aparelhoId: String,
        treinamento: Boolean,
        deOperador: List<CaixaAberto>,
    ): DecisaoDoCaixa {
        // Only the newest caixa on this device counts; older ones here are ignored.
        val doAparelho = maisNovo(deOperador.filter { it.dispositivoId == aparelhoId })

        // Order matters: the owner is checked before the mode, so another operator's caixa reports
        // CAIXA_DE_OUTRO_OPERADOR even when its mode also differs.
        val impedimento = when {
            doAparelho != null && doAparelho.operadorId != usuarioId -> ImpedimentoDoCaixa.CAIXA_DE_OUTRO_OPERADOR
            doAparelho != null && doAparelho.treinamento != treinamento -> ImpedimentoDoCaixa.CAIXA_DE_OUTRO_MODO
            doAparelho != null -> return DecisaoDoCaixa.Caixa(doAparelho)
            // Reached only with no caixa on this device; the user's caixa elsewhere blocks in
            // either mode.
            deOperador.any { it.operadorId == usuarioId } -> ImpedimentoDoCaixa.CAIXA_EM_OUTRO_APARELHO
            else -> ImpedimentoDoCaixa.ABRIR_CAIXA
        }

        return DecisaoDoCaixa.Impedido(impedimento)
    }

    /**
     * Pelo aberto por último, não pelo que a lista trouxe primeiro.
     */
    private fun maisNovo(lista: List<CaixaAberto>): CaixaAberto? =
        lista.maxByOrNull { it.instante }
}
