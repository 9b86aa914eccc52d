package com.normetra.operador.caixa

/**
 * Se sangria e suprimento podem ser lançados, com o aviso a mostrar, quando há.
 */
enum class SituacaoDoMovimento(val aviso: String?) {
    /** Ainda verificando. */
    VERIFICANDO(null),

    /** Movimentos liberados. */
    LIBERADO(null),

    /** Rede em modo somente leitura. */
    SOMENTE_LEITURA("Rede em modo somente leitura. Sangria e suprimento estão bloqueados."),

    /** O papel deste operador nesta unidade não permite sangria nem suprimento. */
    SEM_PERMISSAO("Seu papel nesta unidade não permite sangria nem suprimento."),

    /** O operador não tem o seu caixa aberto neste aparelho. */
    SEM_CAIXA("Abra o seu caixa neste aparelho para lançar sangria ou suprimento."),

    /** O caixa deste aparelho foi aberto no outro modo. */
    CAIXA_DE_OUTRO_MODO(com.normetra.operador.caixa.CAIXA_DE_OUTRO_MODO),

    /** O caixa da unidade ainda não abriu. */
    SEM_CAIXA_DA_UNIDADE("Abra o caixa da unidade para lançar sangria ou suprimento."),

    /** A unidade funciona sem caixa. */
    UNIDADE_SEM_CAIXA("A unidade funciona sem caixa: não há sangria nem suprimento."),
    /**
     * The entry CAIXA_DE_OUTRO_MODO names the top-level constant by full path, since the bare name
     * would resolve to the entry itself.
     */
    ;

    companion object {
        /**
         * A situação do movimento para o impedimento do caixa.
         */
        fun doImpedimento(motivo: ImpedimentoDoCaixa): SituacaoDoMovimento = when (motivo) {
            ImpedimentoDoCaixa.ABRIR_CAIXA_DA_UNIDADE -> SEM_CAIXA_DA_UNIDADE
            // Every other impediment, including ones added later, falls to SEM_CAIXA unless a
            // branch is added here.
            ImpedimentoDoCaixa.CAIXA_DE_OUTRO_MODO -> CAIXA_DE_OUTRO_MODO
            else -> SEM_CAIXA
        }
    }
}
