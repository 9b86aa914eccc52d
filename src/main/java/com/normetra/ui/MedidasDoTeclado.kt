package com.normetra.ui

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * As medidas do teclado por onde a placa se digita, em um lugar só.
 *
 * Aqui moram os números que desenham a posição, o tamanho das teclas, as colunas dos números e a opacidade da tecla desabilitada.
 */
internal object MedidasDoTeclado {
    /**
     * A altura da posição.
     */
    val alturaDaPosicao = 52.dp

    /**
     * O tamanho do texto da posição.
     */
    val textoDaPosicao = 26.sp

    /**
     * O tamanho da letra de cada tecla.
     */
    val textoDaTecla = 20.sp

    /**
     * A opacidade de uma tecla indisponível.
     */
    const val OPACIDADE_DESABILITADA = 0.35f

    /**
     * Em quantas colunas os números são dispostos.
     */
    const val COLUNAS_DOS_NUMEROS = 6

    /**
     * As letras do teclado, linha por linha, na ordem QWERTY.
     */
    val linhasDeLetras = listOf("QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM")
}
