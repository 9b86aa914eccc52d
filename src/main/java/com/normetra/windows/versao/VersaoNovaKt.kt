@file:JvmName("VersaoNovaKt")

package com.normetra.windows.versao

import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** Intervalo entre uma procura e a seguinte. */
val INTERVALO_DA_PROCURA = 30.toDuration(DurationUnit.MINUTES)

/** Intervalo até a próxima procura depois de uma falha. */
val INTERVALO_DEPOIS_DA_FALHA = 10.toDuration(DurationUnit.MINUTES)

/**
 * toDuration keeps the unit, so 5 here is five minutes, not five milliseconds.
 */
val PRAZO_DOS_COMANDOS = 5.toDuration(DurationUnit.MINUTES)

val ESPERA_PARA_CONFIRMAR_QUE_ABRIU = 10.toDuration(DurationUnit.SECONDS)

val ESPERA_ANTES_DA_TROCA = 2.toDuration(DurationUnit.SECONDS)
