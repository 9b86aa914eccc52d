package com.normetra.operador.fila

/**
 * O estado da tela da fila: o resumo, a lista de pedidos, a conversa da
 * entrega em curso, a leitura de um ticket, a vez em operação e a mensagem
 * ao operador.
 */
data class EstadoDaFila(
    val carregando: Boolean = true,
    val resumo: ResumoDaFila = ResumoDaFila.VAZIA,
    val pedidos: List<PedidoNaTela> = emptyList(),
    /** O id do pedido sendo gravado, se houver. */
    val gravando: String? = null,
    /** Mensagem curta ao operador. */
    val mensagem: String? = null,
    /** A conversa da entrega em curso. */
    val entrega: EntregaEmAndamento? = null,
    /** A conversa da leitura de um ticket. */
    val leitura: LeituraDoTicket? = null,
    /** A vez que este aparelho opera. */
    val vez: EstadoDaVez = EstadoDaVez(),
)
