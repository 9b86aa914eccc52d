package com.normetra.sync

/**
 * Em que sistema o app roda; o [valor] vai no cabeçalho [CabecalhosNormetra.PLATAFORMA] de todo
 * pedido e no registro do aparelho.
 */
enum class Plataforma(val valor: String) {
    WINDOWS("windows"),
    MACOS("macos"),
    LINUX("linux"),
}
