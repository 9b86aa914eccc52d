package com.normetra.calculo

/**
 * Conta do mensalista.
 */
data class ResultadoMensalista(
    /** Total a cobrar. */
    val valor: Long,
    /** Minutos que ficou fora do período autorizado. */
    val minutosForaHorario: Int,
    val detalhamento: List<LinhaMensalista>,
)
