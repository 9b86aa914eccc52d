package com.normetra.operador.leitura

/** Uma cor em matiz ([h], em graus), saturação ([s]) e valor ([v]), estes dois de 0 a 1. */
internal data class Hsv(
    val h: Float,
    val s: Float,
    val v: Float,
)
