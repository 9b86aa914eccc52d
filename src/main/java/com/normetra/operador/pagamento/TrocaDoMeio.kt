package com.normetra.operador.pagamento

import com.normetra.operador.dinheiro.MeioDePagamento

/** O que o operador escolheu: o pagamento, o meio novo e, se for o caso, os dados do cartao. */
data class TrocaDoMeio(
    val pagamentoId: String,
    val novo: MeioDePagamento,
    val cartao: DadosDoCartao? = null,
)
