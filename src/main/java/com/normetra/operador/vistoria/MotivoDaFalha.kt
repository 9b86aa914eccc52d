package com.normetra.operador.vistoria

/**
 * Por que um envio falhou.
 */
enum class MotivoDaFalha {
    SEM_CONEXAO,

    ENTRADA_NAO_SUBIU,

    TEMPORARIA,

    DEFINITIVA
}
