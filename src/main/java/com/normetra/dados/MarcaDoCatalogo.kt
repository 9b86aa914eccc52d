package com.normetra.dados

/** Marca de veículo do catálogo. */
data class MarcaDoCatalogo(val id: String, val nome: String)
