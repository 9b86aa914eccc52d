package com.normetra.operador.saida

import com.normetra.operador.dinheiro.MeioDePagamento

/**
 * Uma parte do pagamento da saída num [MeioDePagamento].
 */
data class ParteDoPagamento(
    val meio: MeioDePagamento,
    /** O valor desta parte. */
    val valor: Long,
    /** O dinheiro que o cliente entregou, para calcular o troco. */
    val recebido: Long? = null,
) {
    /** O troco desta parte: o recebido menos o valor; zero quando não há recebido. */
    val troco: Long get() = recebido?.let { it - valor } ?: 0
}
