package com.normetra.operador.mapa

/** As dimensões da planta do estacionamento. */
data class Planta(
    val largura: Int,
    val altura: Int,
)
