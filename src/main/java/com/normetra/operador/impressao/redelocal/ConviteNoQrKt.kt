package com.normetra.operador.impressao.redelocal

/** Porta onde o programa do Windows escuta a rede local. */
const val PORTA_DA_REDE_LOCAL: Int = 47680

/**
 * Port 0 is excluded; 65535 is the largest 16-bit port.
 */
val PORTAS_VALIDAS: IntRange = 1..65535
