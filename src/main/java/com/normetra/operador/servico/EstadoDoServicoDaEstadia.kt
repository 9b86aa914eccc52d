package com.normetra.operador.servico

/**
 * Estado da tela de lançamento de serviço numa estadia.
 */
data class EstadoDoServicoDaEstadia(
    val carregando: Boolean = true,
    val podeLancar: Boolean = false,
    /** Por que não dá para lançar, quando não dá. */
    val aviso: String? = null,
    val catalogo: List<ServicoDoCatalogo> = emptyList(),
    val semCatalogo: Boolean = false,
    val lancados: List<ServicoLancado> = emptyList(),
    val totalLancado: Long = 0,
    val escolhido: ServicoDoCatalogo? = null,
    /** Texto da quantidade, como digitado. */
    val quantidade: String = "1",
    val erroDaQuantidade: String? = null,
    /** Valor do lançamento em edição, quando o pedido é válido. */
    val valorDoPedido: Long? = null,
    val gravando: Boolean = false,
    val erro: String? = null,
    val concluido: String? = null,
) {
    /**
     * Confirming needs all three: launching allowed, a priced order (valorDoPedido set), and no
     * save in progress. While gravando is true this stays false, so a repeat tap cannot submit
     * again.
     */
    val podeConfirmar: Boolean get() = podeLancar && valorDoPedido != null && !gravando
}
