package com.normetra.operador.entrada

import com.normetra.dados.MarcaDoCatalogo
import com.normetra.dados.ModeloDoCatalogo

/**
 * Um veículo indexado pelo autocomplete de cadastro: uma marca, com ou sem modelo.
 *
 * A [chave] é a do MODELO quando há modelo; uma entrada só com marca cai na chave da marca.
 */
data class VeiculoDoCatalogo(
    val marca: MarcaDoCatalogo,
    val modelo: ModeloDoCatalogo? = null,
) {
    /**
     * The prefixes keep a model and a brand that share an id, such as 7, from getting the same
     * key.
     */
    val chave: String get() = modelo?.let { "modelo:${it.id}" } ?: "marca:${marca.id}"
    val nome: String get() = listOfNotNull(marca.nome, modelo?.nome).joinToString(" ")
    val soAMarca: Boolean get() = modelo == null
}
