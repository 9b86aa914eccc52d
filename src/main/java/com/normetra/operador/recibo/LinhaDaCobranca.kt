/*
 * Charge row holding an id, gross, discount and total amounts as strings, and an optional
 * breakdown.
 */
package com.normetra.operador.recibo

internal class LinhaDaCobranca(
    val id: String,
    val valorBruto: String,
    val valorDescontos: String,
    val valorTotal: String,
    val detalhamento: String?,
)
