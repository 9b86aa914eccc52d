/*
 * Holds one attendant's turn entry: ids, status, optional position, entry instant, name and email.
 */
package com.normetra.dados

import kotlin.time.Instant

data class AtendenteNaVez(
    val id: String,
    val usuarioId: String,
    val status: StatusDaVez,
    val posicao: Long?,
    val entrouEm: Instant?,
    val nome: String? = null,
    val email: String? = null,
)
