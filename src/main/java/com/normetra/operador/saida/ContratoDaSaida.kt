/*
 * Pairs a Plano with its RegraDinamica list, which is empty unless given.
 */
package com.normetra.operador.saida

import com.normetra.calculo.Plano
import com.normetra.calculo.RegraDinamica

data class ContratoDaSaida(val plano: Plano, val dinamicas: List<RegraDinamica> = emptyList())
