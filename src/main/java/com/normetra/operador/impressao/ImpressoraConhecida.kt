package com.normetra.operador.impressao

/** Uma impressora já conhecida: o id, o nome e a largura do papel. */
data class ImpressoraConhecida(
    val id: String,
    val nome: String,
    val papel: LarguraDoPapel,
)
