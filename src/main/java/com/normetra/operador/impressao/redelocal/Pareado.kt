package com.normetra.operador.impressao.redelocal

/**
 * O que fica guardado do celular pareado.
 */
internal class Pareado(
    val celular: CelularPareado,
    /** A chave, guardada cifrada. */
    val chaveCifrada: String,
)
