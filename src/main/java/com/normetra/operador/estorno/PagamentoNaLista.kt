package com.normetra.operador.estorno

/** Uma linha da lista de pagamentos que a tela mostra. */
data class PagamentoNaLista(
    val pagamento: PagamentoEstornavel,
    val hora: String,
    ) {
    /**
     * Only rows with something left to refund qualify; disponivel 0 means fully refunded.
     */
    val podeEstornar: Boolean get() = pagamento.disponivel > 0

}
