package com.normetra.calculo

/** Saída antes da entrada. */
class PermanenciaNegativa : IllegalArgumentException("saída antes da entrada")
