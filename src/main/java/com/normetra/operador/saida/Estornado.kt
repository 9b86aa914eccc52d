package com.normetra.operador.saida

/** Um pagamento estornado. */
private class Estornado(val pagamentoId: String, val valor: String)
