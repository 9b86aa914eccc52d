package com.normetra.operador.impressao.redelocal

import kotlin.time.Instant

/**
 * Um celular pareado: quem é, como se chama e quando foi pareado.
 */
data class CelularPareado(
    val celularId: String,
    val nome: String,
    val pareadoEm: Instant,
)
