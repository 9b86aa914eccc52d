@file:JvmName("VigiaDoEnderecoKt")

package com.normetra.operador.impressao.redelocal

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Intervalo padrão entre duas leituras do endereço: 30 segundos.
 */
public val INTERVALO_DA_VIGIA: Duration = 30.seconds
