package com.normetra.operador.fila

import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

object Relogio {
    /**
     * Emits at once, then waits intervalo after each emit returns; ends only on cancellation.
     */
    fun aCada(intervalo: Duration, agora: () -> Instant): Flow<Instant> = flow {
        while (true) {
            emit(agora())
            delay(intervalo)
        }
    }
}
