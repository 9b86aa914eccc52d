package com.normetra.operador.entrada

import java.text.Normalizer

/**
 * The plus sign removes consecutive marks in one match, so "ação" becomes "acao".
 */
private val ACENTOS = Regex("\\p{M}+")

/**
 * Remove as marcas de combinação (acentos) do texto.
 *
 * - `NFD` separa cada letra de seu diacrítico
 * - `\p{M}` é a categoria Unicode das marcas de combinação
 */
fun semAcentos(texto: String): String =
    Normalizer.normalize(texto, Normalizer.Form.NFD).replace(ACENTOS, "")
