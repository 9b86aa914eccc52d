package com.normetra.operador.fila

import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlin.time.DurationUnit
import kotlin.time.toDuration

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

/** Intervalo de atualização da contagem do prazo. */
val ATUALIZACAO_DO_PRAZO: Duration = 1.toDuration(DurationUnit.SECONDS)

/** Intervalo de atualização do tempo de espera exibido. */
val ATUALIZACAO_DA_ESPERA: Duration = 15.toDuration(DurationUnit.SECONDS)
