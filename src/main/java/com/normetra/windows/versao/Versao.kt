package com.normetra.windows.versao

import kotlin.comparisons.compareValuesBy

/**
 * Um numero de versão.
 */
data class Versao(
    val maior: Int,
    val menor: Int,
    val correcao: Int,
) : Comparable<Versao> {
    /**
     * Orders by maior, then menor, then correcao. So 5.12.17 sorts before 5.13.0, and 10.0.0 after
     * 9.9.9. Zero only when all three fields match, as with equals.
     */
    override fun compareTo(other: Versao): Int =
        compareValuesBy(this, other, Versao::maior, Versao::menor, Versao::correcao)

    override fun toString(): String = "$maior.$menor.$correcao"

    companion object {
        /** Le uma versao como «5.12.17»; devolve null se o texto nao tem esse formato. */
        fun ler(texto: String): Versao? =
            FORMATO_DA_VERSAO
                .matchEntire(texto)
                ?.destructured
                ?.let { (maior, menor, correcao) ->
                    Versao(maior.toInt(), menor.toInt(), correcao.toInt())
                }
    }
}

/** «maior.menor.correcao», só dígitos, até nove em cada parte. */
internal val FORMATO_DA_VERSAO = Regex("(\\d{1,9})\\.(\\d{1,9})\\.(\\d{1,9})")
