package com.normetra.windows

import com.normetra.operador.saida.CalculadoraDaSaida
import com.normetra.operador.saida.CalculoDaSaida
import kotlin.time.Instant

/**
 * Calcula a saída com as opções de cobrança padrão.
 */
internal class ConsultaCalcular(
    private val calculadora: CalculadoraDaSaida,
) : suspend (String, Instant) -> CalculoDaSaida {

    /**
     * The caller supplies the instant, so the result depends on its clock, not this class.
     */
    override suspend fun invoke(qr: String, agora: Instant) =
        calculadora.calcular(qr, agora)
}
