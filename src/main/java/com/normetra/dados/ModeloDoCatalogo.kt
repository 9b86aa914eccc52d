package com.normetra.dados

/** Modelo de veículo do catálogo, ligado à marca e à categoria do veículo. */
data class ModeloDoCatalogo(
    val id: String,
    val marcaId: String,
    val categoriaVeiculoId: String,
    val nome: String,
)
