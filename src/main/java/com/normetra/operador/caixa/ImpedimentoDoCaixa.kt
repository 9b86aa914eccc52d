package com.normetra.operador.caixa

/**
 * Motivos que impedem o operador de operar o caixa.
 */
enum class ImpedimentoDoCaixa(val codigo: String) {
    /**
     * Each codigo is its entry name in lowercase.
     */
    ABRIR_CAIXA("abrir_caixa"),
    ABRIR_CAIXA_DA_UNIDADE("abrir_caixa_da_unidade"),
    CAIXA_DE_OUTRO_OPERADOR("caixa_de_outro_operador"),
    CAIXA_DE_OUTRO_MODO("caixa_de_outro_modo"),
    CAIXA_EM_OUTRO_APARELHO("caixa_em_outro_aparelho")
}
