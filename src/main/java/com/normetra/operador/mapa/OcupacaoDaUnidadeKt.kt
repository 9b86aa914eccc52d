package com.normetra.operador.mapa

/**
 * Whole-number scale for percentages: 100 means fully occupied.
 */
private const val CEM_POR_CENTO = 100
