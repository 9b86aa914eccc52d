/*
 * Describes a payment that can be refunded, deriving from its fields how much remains to refund,
 * whether it was paid in cash, and the display label for its method.
 */
package com.normetra.operador.estorno

import com.normetra.operador.dinheiro.MeioDePagamento

/**
 * Um pagamento que pode virar estorno.
 */
data class PagamentoEstornavel(
    val id: String,
    val meio: String,
    val valor: Long,
    val estornado: Long,
    val pagoEm: String,
    val treinamento: Boolean,
    val daCobrancaCancelada: Boolean = false,
) {
    /**
     * Amount still refundable, for example 1000 paid minus 300 refunded leaves 700; the payment
     * list allows a refund only while this is above zero.
     */
    val disponivel: Long get() = valor - estornado

    /**
     * True only when the stored code matches the DINHEIRO code exactly.
     */
    val emDinheiro: Boolean get() = meio == MeioDePagamento.DINHEIRO.valor

    val rotuloDoMeio: String get() = MeioDePagamento.rotuloDe(meio)
}
