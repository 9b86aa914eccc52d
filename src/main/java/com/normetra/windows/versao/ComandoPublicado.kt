/*
 * Immutable value with String id, arquivo and sha256 fields and a Long tamanho.
 */
package com.normetra.windows.versao

data class ComandoPublicado(
    val id: String,
    val arquivo: String,
    val sha256: String,
    val tamanho: Long,
)
