package com.normetra.operador.vistoria

/** Teto do lado maior da foto. */
const val LADO_MAIOR_DA_FOTO = 1600

/** Qualidade da compressão JPEG. */
const val QUALIDADE_DO_JPEG = 80

/** A amostragem cresce em potências de dois. */
private const val FATOR_DA_AMOSTRAGEM = 2

/**
 * As contas da redução da foto.
 */
object ReducaoDaFoto {

    /**
     * A maior potência de dois que ainda deixa o lado maior amostrado em pelo
     * menos [LADO_MAIOR_DA_FOTO]; 1 se a foto já é menor.
     */
    fun amostragem(largura: Int, altura: Int): Int {
        // Zero or negative sides never enter the loop and give 1.
        val ladoMaior = maxOf(largura, altura)
        var amostragem = 1
        // E.g. 5000: 5000/2 = 2500 passes, but 5000/4 = 1250 would fall under the ceiling, so the
        // result is 2.
        while (ladoMaior / (amostragem * FATOR_DA_AMOSTRAGEM) >= LADO_MAIOR_DA_FOTO) {
            amostragem *= FATOR_DA_AMOSTRAGEM
        }
        return amostragem
    }

    /**
     * A escala que leva o lado maior a no máximo [LADO_MAIOR_DA_FOTO] — 1.0 se já
     * cabe.
     */
    fun escala(largura: Int, altura: Int): Float =
        minOf(1f, LADO_MAIOR_DA_FOTO / maxOf(largura, altura).toFloat())
}
