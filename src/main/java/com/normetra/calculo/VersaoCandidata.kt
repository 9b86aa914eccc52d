/*
 * Candidate table version read by versaoDaEstadia, where a null vigenciaFim means the version has
 * no end and is never filtered out.
 */
package com.normetra.calculo

import kotlin.time.Instant

data class VersaoCandidata(
    val id: String,
    val prioridade: Int,
    val daUnidade: Boolean,
    val vigenciaInicio: Instant,
    val vigenciaFim: Instant?,
)
