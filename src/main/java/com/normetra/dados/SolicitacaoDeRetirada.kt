package com.normetra.dados

/** O desfecho de pedir ao manobrista para trazer o carro de volta a uma estadia do pátio. */
sealed interface SolicitacaoDeRetirada {

    /** O pedido já tem o seu lugar na fila, esperando ser aceito. */
    data class Solicitado(val pedidoId: String) : SolicitacaoDeRetirada

    /** Não há carro no pátio para trazer dessa estadia. */
    data object EstadiaForaDoPatio : SolicitacaoDeRetirada

    /** O carro já tem um pedido andando. */
    data object PedidoEmAberto : SolicitacaoDeRetirada
}
