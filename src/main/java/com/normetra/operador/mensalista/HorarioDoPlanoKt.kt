package com.normetra.operador.mensalista

import kotlin.text.Regex

internal const val MINUTOS_POR_HORA = 60

internal const val MINUTOS_POR_DIA = 1440

internal val NUMERO = Regex("\\d+")

/**
 * Anchored only at the start, so seconds after HH:MM are ignored.
 */
internal val HORA = Regex("^(\\d{2}):(\\d{2})")
