package com.normetra.dados

/** O que aconteceu ao tentar mudar o estado do pedido. */
enum class MudancaDoPedido {
    /**
     * The change was applied. Each other value names why it was not.
     */
    FEITA,

    /** O pedido não foi encontrado. */
    PEDIDO_DESCONHECIDO,

    /** A versão do pedido já não é a esperada. */
    VERSAO_DIFERENTE,

    /** O estado atual do pedido não permite esta transição. */
    TRANSICAO_INVALIDA,
}
