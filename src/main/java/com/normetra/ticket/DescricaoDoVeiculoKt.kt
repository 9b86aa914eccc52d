@file:JvmName("DescricaoDoVeiculoKt")

package com.normetra.ticket

/**
 * A descrição do veículo: marca, modelo e cor que vierem, separados por espaço;
 * `null` quando nenhum vem.
 */
fun descricaoDoVeiculo(marca: String?, modelo: String?, cor: String?): String? =
    listOfNotNull(marca, modelo, cor).joinToString(" ").ifEmpty { null }
