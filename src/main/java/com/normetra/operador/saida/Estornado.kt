package com.normetra.operador.saida

/** Um pagamento estornado. */
internal class Estornado(val pagamentoId: String, val valor: String)
