package com.normetra.auth

/** Motivos para recusar o cadastro do PIN. */
enum class ProblemaDoPin {
    /** Não tem seis dígitos. */
    FORMATO,

    /** A confirmação não bate com o PIN. */
    CONFIRMACAO_DIFERENTE,
}
