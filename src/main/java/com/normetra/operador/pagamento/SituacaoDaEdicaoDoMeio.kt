package com.normetra.operador.pagamento

/**
 * Se a forma de pagamento pode ser editada, com o aviso quando nao pode.
 */
enum class SituacaoDaEdicaoDoMeio(val aviso: String?) {
    /** Ainda verificando. */
    VERIFICANDO(null),

    /** A edicao esta liberada. */
    LIBERADA(null),

    /** A rede esta em modo somente leitura. */
    SOMENTE_LEITURA("Rede em modo somente leitura. A forma de pagamento não pode ser editada."),

    /** O papel nao permite editar. */
    SEM_PERMISSAO("Seu papel nesta unidade não permite editar a forma de pagamento."),
}
