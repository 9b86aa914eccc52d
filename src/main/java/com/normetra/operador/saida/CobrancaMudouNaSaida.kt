package com.normetra.operador.saida

/**
 * As cobranças da estadia mudaram depois do cálculo da saída.
 */
class CobrancaMudouNaSaida(
    val estadiaId: String,
) : IllegalStateException("as cobranças da estadia $estadiaId mudaram depois do cálculo")
