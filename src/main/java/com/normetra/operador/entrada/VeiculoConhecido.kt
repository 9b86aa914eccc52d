package com.normetra.operador.entrada

/**
 * O que já se sabe sobre o veículo: marca, modelo, cor e categoria, cada um podendo faltar.
 */
data class VeiculoConhecido(
    val marca: String?,
    val modelo: String?,
    val cor: String?,
    val categoriaVeiculoId: String?,
) {
    /** Não sabe nada do veículo: nenhum dos quatro campos é conhecido. */
    val vazio: Boolean get() = marca == null && modelo == null && cor == null && categoriaVeiculoId == null
}
