package com.normetra.operador.impressao.redelocal

/**
 * O pareamento em aberto: o código, o sal e a chave.
 */
class PareamentoAberto internal constructor(
    val codigo: CodigoAberto,
    val sal: ByteArray,
    val chave: ByteArray,
)
