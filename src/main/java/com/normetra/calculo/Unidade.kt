/*
 * Immutable pair of Long fields, multMin and multMax, with data-class equality and copy.
 */
package com.normetra.calculo

data class Unidade(
    val multMin: Long,
    val multMax: Long,
)
