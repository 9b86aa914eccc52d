package com.normetra.sync

import kotlin.time.Instant

/**
 * Onde ficam guardados os avisos recebidos e quais deles já foram vistos.
 */
interface GuardaDeAvisos {
    /** Guarda os [avisos], registrados no instante [em]. */
    suspend fun gravar(avisos: List<AvisoGuardado>, em: Instant)

    /** Os avisos guardados que ainda não foram vistos. */
    suspend fun naoVistos(): List<AvisoGuardado>

    /** Marca o aviso [id] como visto no instante [em]. */
    suspend fun marcarVisto(id: String, em: Instant)
}
