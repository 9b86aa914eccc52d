package com.normetra.ui

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * As medidas da etiqueta que rotula cada célula do teclado, em um lugar só.
 */
internal object MedidasDaEtiqueta {
    /**
     * O tamanho do nome gravado na borda da célula.
     */
    val fonte = 11.sp

    /**
     * O espaçamento das letras da etiqueta.
     */
    val espacamento = 0.08.em

    /**
     * O respiro horizontal entre a palavra e as pontas da borda.
     */
    val horizontal = 8.dp

    /**
     * O respiro vertical da etiqueta.
     */
    val vertical = 4.dp

    /**
     * O arredondamento do canto da etiqueta.
     */
    val canto = 4.dp

    /** Gira o texto para ser lido de baixo para cima. */
    const val ROTACAO_PARA_LER_DE_BAIXO_PARA_CIMA = -90f
}
