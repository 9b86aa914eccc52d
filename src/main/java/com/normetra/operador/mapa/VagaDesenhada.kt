package com.normetra.operador.mapa

/** Uma vaga do mapa junto com a sua geometria. */
data class VagaDesenhada(val vaga: VagaDoMapa, val geometria: Geometria)
