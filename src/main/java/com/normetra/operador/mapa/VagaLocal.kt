package com.normetra.operador.mapa

/**
 * Uma vaga como o mapa a vê: posição (andar e setor), código, tipo, status e,
 * se houver, a estadia nela.
 */
data class VagaLocal(
    val id: String,
    val andarId: String?,
    val setorId: String?,
    val codigo: String,
    val tipo: String?,
    val status: String?,
    val estadia: EstadiaNaVaga?,
    /** Categorias de veículo que a vaga aceita, quando vieram. */
    val categoriasAceitas: Set<String>? = null,
    /** Onde a vaga fica no setor; nula quando não veio. */
    val geometria: Geometria? = null,
)
