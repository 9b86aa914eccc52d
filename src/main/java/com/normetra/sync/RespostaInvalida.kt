package com.normetra.sync

/**
 * A API respondeu algo fora do formato esperado.
 */
class RespostaInvalida(motivo: String) : Exception(motivo)
