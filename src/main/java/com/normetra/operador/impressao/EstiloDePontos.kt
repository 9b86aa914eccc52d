package com.normetra.operador.impressao

/**
 * Fonte de matriz de pontos de uma altura só. A largura de um texto é a soma
 * do avanço de cada caractere.
 */
class EstiloDePontos(
    val altura: Int,
    private val glifos: Map<String, GlifoDePontos>,
    private val substituto: GlifoDePontos,
) {
    // Caracteres sem glifo próprio usam o substituto.
    fun glifo(caractere: String): GlifoDePontos = glifos[caractere] ?: substituto

    /** Largura em pontos de [texto]. */
    fun largura(texto: String): Int =
        caracteresDoTexto(texto).sumOf { glifo(it).avanco }
}
