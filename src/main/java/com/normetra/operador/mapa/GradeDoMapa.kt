package com.normetra.operador.mapa

/** Conversões do desenho do mapa. */
object GradeDoMapa {
    /**
     * Quantas colunas cabem em [largura] se cada uma quer ter [larguraMinima] e
     * estas se separam por [espaco]; ao menos uma.
     */
    fun colunas(largura: Float, larguraMinima: Float, espaco: Float): Int =
        ((largura + espaco) / (larguraMinima + espaco)).toInt().coerceAtLeast(1)
}

/** O grid precisa de ao menos uma coluna, largura de tela que for. */
private const val MINIMO_DE_COLUNAS = 1
