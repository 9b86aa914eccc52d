package com.normetra.ticket

/**
 * Dados da unidade para o recibo. Só nome e fusoHorario são obrigatórios;
 * os demais campos ficam nulos quando não informados.
 */
data class UnidadeDoRecibo(
    val nome: String,
    val fusoHorario: String,
    val razaoSocial: String? = null,
    val cnpj: String? = null,
    val telefone: String? = null,
    val logradouro: String? = null,
    val numero: String? = null,
    val complemento: String? = null,
    val bairro: String? = null,
    val cidade: String? = null,
    val uf: String? = null,
    val cep: String? = null,
)
