/*
 * Immutable value with id and status strings plus nullable placa, vagaId, vaga and
 * categoriaVeiculoId.
 */
package com.normetra.operador.estadia

data class EstadiaParaTrocar(
    val id: String,
    val placa: String?,
    val status: String,
    val vagaId: String?,
    val vaga: String?,
    val categoriaVeiculoId: String?,
)
