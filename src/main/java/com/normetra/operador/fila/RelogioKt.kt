package com.normetra.operador.fila

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** Intervalo de atualização da contagem do prazo. */
val ATUALIZACAO_DO_PRAZO: Duration = 1.toDuration(DurationUnit.SECONDS)

/** Intervalo de atualização do tempo de espera exibido. */
val ATUALIZACAO_DA_ESPERA: Duration = 15.toDuration(DurationUnit.SECONDS)
