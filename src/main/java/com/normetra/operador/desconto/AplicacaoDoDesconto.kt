package com.normetra.operador.desconto

/** Aplica desconto ao carrinho da saída. */
interface AplicacaoDoDesconto {
    /** A base atual do carrinho. */
    fun base(): BaseDoDesconto?

    /** Põe (ou troca) a regra nomeada. */
    fun escolherDesconto(desconto: DescontoEscolhido?)

    /** Lança o manual já autorizado. */
    fun lancarManual(manual: DescontoManualDaSaida?)
}
