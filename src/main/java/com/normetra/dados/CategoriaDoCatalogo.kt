/*
 * Holds a vehicle category's id and display name as read from categorias_veiculo.
 */
package com.normetra.dados

data class CategoriaDoCatalogo(
    val id: String,
    val nome: String,
)
