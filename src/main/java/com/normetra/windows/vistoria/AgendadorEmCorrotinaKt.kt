package com.normetra.windows.vistoria

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/** A primeira espera depois de uma tentativa que não deu certo: meio minuto. */
internal val ESPERA_INICIAL: Duration = 30.seconds

/** O teto da espera entre tentativas. */
internal val ESPERA_MAXIMA: Duration = 10.minutes

/**
 * Each wait doubles the previous one until it reaches ESPERA_MAXIMA.
 */
internal const val FATOR_DA_ESPERA = 2
