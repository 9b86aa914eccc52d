package com.normetra.operador.caixa

/** Etapas de uma troca de caixa. */
enum class EtapaDaTroca {
    /**
     * Declaration order sets ordinals: CONTAGEM is 0, FUNDO_DE_TROCO is 1.
     */
    CONTAGEM,

    FUNDO_DE_TROCO
}
