package com.normetra.operador.impressao

/** Por onde um pedido chega. */
enum class CaminhoDoPedido(
    val valor: String,
    val rotulo: String,
) {
    /**
     * Each valor is lowercase with underscores, while its rotulo is capitalised text.
     */
    REDE_LOCAL(valor = "rede_local", rotulo = "Rede local"),
    INTERNET(valor = "internet", rotulo = "Internet"),
}
