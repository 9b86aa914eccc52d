package com.normetra.operador.mapa

/**
 * Uma vaga no mapa/croqui.
 *
 * [categoriasAceitas] restringe essa vaga a categorias de veículo específicas.
 */
data class VagaDoMapa(
    val id: String,
    val codigo: String,            // "A-12", "A-13"…
    val setor: String,             // "A", "B", "Mensalistas"…
    val tipo: TipoDaVaga,
    val situacao: SituacaoDaVaga,
    val ocupante: OcupanteDaVaga? = null,
    val categoriasAceitas: Set<String>? = null,
)
