package com.normetra.operador.caixa

/**
 * Em que pé está o caixa neste terminal, com o aviso a mostrar, quando há.
 */
enum class SituacaoDoCaixa(val aviso: String?) {
    /** Ainda verificando. */
    VERIFICANDO(null),

    /** Sem caixa aberto para o seu usuário neste aparelho. */
    FECHADO(null),

    /** O seu caixa está aberto. */
    ABERTO(null),

    /** Seu caixa está aberto em outro aparelho. */
    ABERTO_EM_OUTRO_APARELHO(null),

    /** O caixa deste aparelho é de outro operador. */
    DE_OUTRO_OPERADOR(
        "O caixa deste aparelho foi aberto por outro operador. Informe a contagem " +
            "para fechá-lo e abrir o seu.",
    ),

    /** Rede em modo somente leitura. */
    SOMENTE_LEITURA(
        "Rede em modo somente leitura. O caixa não pode ser aberto nem fechado.",
    ),

    /** O papel deste operador nesta unidade não permite abrir ou fechar o caixa. */
    SEM_PERMISSAO("Seu papel nesta unidade não permite abrir ou fechar o caixa."),

    /** O caixa da unidade está aberto. */
    CAIXA_DA_UNIDADE_ABERTO(null),

    /** O caixa da unidade ainda não abriu. */
    CAIXA_DA_UNIDADE_FECHADO(null),

    /** Abrindo o caixa da unidade. */
    ABRINDO_CAIXA_DA_UNIDADE("Abrindo o caixa da unidade…"),

    /** A unidade funciona sem caixa. */
    SEM_CAIXA("Esta unidade funciona sem caixa."),
}
