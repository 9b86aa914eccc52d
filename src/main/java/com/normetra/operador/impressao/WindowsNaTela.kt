package com.normetra.operador.impressao

/** Uma Windows mostrada na tela, com nome e endereço. */
data class WindowsNaTela(val nome: String, val endereco: String)
