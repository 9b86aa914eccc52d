package com.normetra.operador.vistoria

import kotlin.time.Instant

/**
 * O que a fila guarda de uma foto: a posição na vistoria e o horário da captura.
 * O JPEG em si fica à parte.
 */
data class FotoGuardada(
    val posicao: PosicaoDaFoto,
    val capturadaEm: Instant,
)
