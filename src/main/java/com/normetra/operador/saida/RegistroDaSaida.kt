package com.normetra.operador.saida

import kotlin.time.Instant

/**
 * O que a saída faz depois de calculada: gravar a saída, por estadia.
 */
interface RegistroDaSaida {
    /**
     * Grava a saída cobrada.
     */
    suspend fun registrar(saida: SaidaCobrada)

    /**
     * Grava a saída de uma estadia já paga. [saidaEm] é o instante da saída.
     */
    suspend fun saidaDaPaga(estadiaId: String, saidaEm: Instant)
}
