package com.normetra.calculo

/**
 * linha is nullable, so only cobravel may be present.
 */
private class Especial(val cobravel: Int, val linha: Linha?)
