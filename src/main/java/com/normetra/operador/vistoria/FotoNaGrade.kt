package com.normetra.operador.vistoria

/**
 * Uma posição de foto, tal como a grade a mostra.
 *
 * [faltante] marca uma foto que falta.
 */
data class FotoNaGrade(
    val posicao: PosicaoDaFoto,
    val feita: Boolean,
    val comAvaria: Boolean,
    val escolhida: Boolean,
    val faltante: Boolean = false,
    /** O rótulo a mostrar: por padrão, o da posição. */
    val rotulo: String = posicao.rotulo,
    /** Se a foto é obrigatória. */
    val obrigatoria: Boolean = false,
)
