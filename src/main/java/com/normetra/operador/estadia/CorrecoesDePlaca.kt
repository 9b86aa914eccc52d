package com.normetra.operador.estadia

import kotlin.time.Instant

/** Corrige a placa de uma estadia que já está no pátio. */
interface CorrecoesDePlaca {
    /**
     * CorrecaoLocal writes nothing unless the result is FEITA.
     */
    suspend fun corrigir(
        estadiaId: String,
        placa: String,
        motivo: String,
        agora: Instant,
    ): ResultadoDaCorrecao
}
