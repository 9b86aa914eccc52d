package com.normetra.operador.leitura

/** O ganho aplicado a cada canal RGB para equilibrar uma cor contra a placa. */
internal data class Ganhos(
    val r: Float,
    val g: Float,
    val b: Float,
)
