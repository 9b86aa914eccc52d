/*
 * Compares a reopened stay's total with the amount paid before and yields what to charge or the
 * surplus. Neither value goes negative: a total of 500 with 300 paid gives aCobrar 200 and
 * excedente 0.
 */
package com.normetra.operador.saida

data class DiferencaDaReabertura(val totalDaEstadia: Long, val pagoAntes: Long) {
    val aCobrar: Long get() = maxOf(totalDaEstadia - pagoAntes, 0)
    val excedente: Long get() = maxOf(pagoAntes - totalDaEstadia, 0)
}
