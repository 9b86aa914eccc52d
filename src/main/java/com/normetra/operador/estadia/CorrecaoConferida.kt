package com.normetra.operador.estadia

/** Correção de placa já conferida para uma estadia. */
internal data class CorrecaoConferida(
    val estadiaId: String,
    val placa: String,
    val motivo: String,
    val texto: String,
)
