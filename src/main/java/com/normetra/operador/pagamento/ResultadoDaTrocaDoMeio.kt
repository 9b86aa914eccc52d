package com.normetra.operador.pagamento

/** O resultado de uma troca da forma de pagamento. */
enum class ResultadoDaTrocaDoMeio {
    FEITA,

    /**
     * No payment matches the given pagamentoId.
     */
    PAGAMENTO_DESCONHECIDO,

    NAO_EDITAVEL,

    /** As edicoes acabaram. */
    LIMITE,

    /** O meio novo e o mesmo de antes. */
    MESMO_MEIO,

    DINHEIRO_SEM_CAIXA,

    SEM_NSU,
}
