package com.normetra.operador.estadia

/** Um dos meios escolhidos para a devolução e o quanto sairá por ele. */
data class DevolucaoPrevista(
    val meio: String,
    val valor: Long,
)
