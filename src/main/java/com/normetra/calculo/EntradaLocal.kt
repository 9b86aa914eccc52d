/*
 * Holds a weekday number and a minute-of-day value as two Ints.
 */
package com.normetra.calculo

internal data class EntradaLocal(val diaSemana: Int, val minutoDoDia: Int)
