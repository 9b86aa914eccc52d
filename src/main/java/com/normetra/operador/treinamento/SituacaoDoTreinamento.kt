package com.normetra.operador.treinamento

/**
 * Situação da troca do modo treinamento, com o aviso que explica por que ela
 * não é possível, quando há um.
 */
enum class SituacaoDoTreinamento(val aviso: String?) {
    /** Situação ainda sendo verificada; sem aviso. */
    VERIFICANDO(null),

    /** A troca de modo é permitida. */
    LIBERADO(null),

    /** O papel do operador nesta unidade não permite a troca. */
    SEM_PERMISSAO(
        "Seu papel nesta unidade não permite ligar ou desligar o modo treinamento.",
    ),

    /** Caixa aberto neste aparelho; o próprio aviso diz como resolver. */
    CAIXA_ABERTO(
        "Feche o caixa deste aparelho para trocar de modo: caixa e pagamento ficam no mesmo modo.",
    ),
}
