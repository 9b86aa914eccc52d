/*
 * Pairs a cobravel count with a Linha that may be null.
 */
package com.normetra.calculo

internal class Especial(val cobravel: Int, val linha: Linha?)
