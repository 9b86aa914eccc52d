package com.normetra.operador.impressao

/** A Windows escolhida para imprimir. */
data class WindowsEscolhido(val id: String, val nome: String)
