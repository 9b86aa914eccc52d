package com.normetra.operador.saida

/** A situação da liberação com os dados do caixa. */
internal data class Liberacao(
    val situacao: LiberacaoDaSaida,
    val caixaId: String? = null,
    val caixaEmTreinamento: Boolean? = null,
    val podeSair: Boolean = false,
)
