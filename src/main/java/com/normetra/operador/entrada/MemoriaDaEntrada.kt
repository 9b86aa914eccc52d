package com.normetra.operador.entrada

import com.normetra.operador.patio.ComplementoDaEntrada
import kotlin.time.Instant

/**
 * Guarda o que o operador resolveu na entrada de uma placa, com o instante do lembrete.
 */
interface MemoriaDaEntrada {
    /**
     * The caller supplies the instant of the reminder along with the plate.
     */
    suspend fun lembrar(
        placa: String,
        complemento: ComplementoDaEntrada,
        em: Instant,
    )
}
