/*
 * Adapts exit calculation to a suspending three-argument function: a string, an instant and
 * charging options go to `calcular`, and its result is returned.
 */
package com.normetra.windows

import com.normetra.operador.saida.CalculadoraDaSaida
import com.normetra.operador.saida.CalculoDaSaida
import com.normetra.operador.saida.OpcoesDaCobranca

import kotlin.time.Instant

internal class MontagemDoOperadorSaida1(
    private val calculadora: CalculadoraDaSaida,
) : suspend (String, Instant, OpcoesDaCobranca) -> CalculoDaSaida {
    /**
     * Arguments keep their order, and `Instant` here is the `kotlin.time` type, not `java.time`.
     */
    override suspend operator fun invoke(
        p1: String,
        p2: Instant,
        p3: OpcoesDaCobranca,
    ): CalculoDaSaida = calculadora.calcular(p1, p2, p3)
}
