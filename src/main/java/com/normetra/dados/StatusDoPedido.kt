package com.normetra.dados

/**
 * Ciclo de vida do pedido de retirada.
 */
enum class StatusDoPedido(val valor: String, val colunaDaHora: String) {
    SOLICITADO("solicitado", "solicitado_em"),
    ACEITO("aceito", "aceito_em"),
    A_CAMINHO("a_caminho", "a_caminho_em"),
    PRONTO("pronto", "pronto_em"),
    ENTREGUE("entregue", "entregue_em"),
    CANCELADO("cancelado", "cancelado_em"),
    ;

    /** O próximo passo de um pedido vivo; ENTREGUE/CANCELADO são fim de linha. */
    val seguinte: StatusDoPedido?
        get() = when (this) {
            SOLICITADO -> ACEITO
            ACEITO -> A_CAMINHO
            A_CAMINHO -> PRONTO
            PRONTO -> ENTREGUE
            ENTREGUE, CANCELADO -> null
        }

    /**
     * This is true exactly when seguinte is non-null, so only ENTREGUE and CANCELADO count as
     * finished.
     */
    val emAndamento: Boolean get() = seguinte != null

    /** Avançar é o `seguinte`; cancelar é permitido enquanto o pedido não terminou. */
    fun podeIrPara(novo: StatusDoPedido): Boolean = novo == seguinte || (novo == CANCELADO && emAndamento)

    /**
     * EM_ANDAMENTO is SOLICITADO, ACEITO, A_CAMINHO and PRONTO, in that order.
     */
    companion object {
        /** Os estados vivos, na ordem de declaração. */
        val EM_ANDAMENTO = entries.filter { it.emAndamento }

        private val porValor = entries.associateBy { it.valor }

        // getValue throws NoSuchElementException for a string no entry carries.
        fun doValor(valor: String): StatusDoPedido = porValor.getValue(valor)
    }
}
