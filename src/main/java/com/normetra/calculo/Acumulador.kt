/*
 * Collects Linha items in order while keeping a running total of their valor.
 */
package com.normetra.calculo

internal class Acumulador {
    val linhas = mutableListOf<Linha>()
    var valor = 0L
    fun somar(linha: Linha) {
        linhas.add(linha)
        valor += linha.valor
    }
}
