/*
 * Describes a unit by id, code, name and time zone, plus an optional address.
 */
package com.normetra.operador.sincronizacao

/**
 * As a data class, units with equal fields, address included, compare equal.
 */
data class Unidade(
    val id: String,
    val codigo: String,
    val nome: String,
    val fusoHorario: String,
    // Endereço da unidade, todo opcional.
    val logradouro: String? = null,
    val numero: String? = null,
    val complemento: String? = null,
    val bairro: String? = null,
    val cidade: String? = null,
    val uf: String? = null,
    val cep: String? = null,
)
