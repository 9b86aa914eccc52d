package com.normetra.operador.vistoria

/** Uma avaria marcada: onde e de que tipo. */
data class Avaria(
    val area: PosicaoDaFoto,
    val tipo: TipoDeAvaria,
)
