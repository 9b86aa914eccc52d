/*
 * Describes two plate layouts as masks where 'A' marks a letter slot and any other character marks
 * a digit slot.
 */
package com.normetra.dominio

enum class FormatoDePlaca(val codigo: String, val mascara: String) {
    MERCOSUL("mercosul", "AAA0A00"),
    ANTIGA("antiga", "AAA0000");

    fun simbolosDa(posicao: Int): Set<Char> = if (mascara[posicao] == 'A') letras else numeros

    /**
     * Lowercase letters fail, since the sets hold only uppercase letters and digits.
     */
    fun aceita(placa: String): Boolean =
        placa.length == mascara.length && placa.withIndex().all { simbolosDa(it.index).contains(it.value) }
}
