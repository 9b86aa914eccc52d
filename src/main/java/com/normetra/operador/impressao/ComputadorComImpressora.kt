package com.normetra.operador.impressao

/** Um computador da rede que tem impressora. */
data class ComputadorComImpressora(
    val id: String,
    val nome: String,
    val impressora: String,
    val padrao: Boolean,
)
