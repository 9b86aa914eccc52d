package com.normetra.operador.mapa

/** Quantas coordenadas (x, y) formam um ponto. */
private const val COORDENADAS_DO_PONTO = 2
