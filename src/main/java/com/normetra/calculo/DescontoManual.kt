/*
 * Pairs a discount type string with a Long amount.
 */
package com.normetra.calculo

data class DescontoManual(val tipo: String, val valor: Long)
