@file:JvmName("FonteDePontosKt")

package com.normetra.operador.impressao

/** Um caractere por vez: um par substituto vira um só. */
fun caracteresDoTexto(texto: String): List<String> {
    val caracteres = mutableListOf<String>()
    var inicio = 0
    while (inicio < texto.length) {
        // A high surrogate at the end, or one not followed by a low surrogate, stays a single
        // character.
        val par = texto[inicio].isHighSurrogate() && texto.getOrNull(inicio + 1)?.isLowSurrogate() == true
        caracteres += texto.substring(inicio, inicio + if (par) 2 else 1)
        inicio += if (par) 2 else 1
    }
    return caracteres
}

/** O ponto preto, como a fonte o escreve. */
private const val PONTO_PRETO = '1'
