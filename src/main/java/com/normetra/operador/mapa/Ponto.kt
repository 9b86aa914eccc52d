package com.normetra.operador.mapa

/** Um ponto da planta, nas mesmas unidades da [Geometria]. */
data class Ponto(
    val x: Double,
    val y: Double,
)
