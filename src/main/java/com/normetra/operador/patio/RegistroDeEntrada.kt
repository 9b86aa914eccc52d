/*
 * Declares one suspending operation that records a vehicle's entry and returns an
 * AberturaDeEstadia.
 */
package com.normetra.operador.patio

import com.normetra.dados.AberturaDeEstadia
import kotlin.uuid.Uuid

/**
 * Registra uma entrada.
 */
interface RegistroDeEntrada {
    /**
     * Receives the plate, the unit, the device's UUID and the extra entry details.
     */
    suspend fun registrar(
        placa: String,
        unidadeId: String,
        aparelhoId: Uuid,
        complemento: ComplementoDaEntrada,
    ): AberturaDeEstadia
}
