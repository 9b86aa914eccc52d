package com.normetra.windows.sistema

/** Resultado de [ComandoDoSistema.rodar]: código de saída, stdout e stderr. */
data class SaidaDoComando(
    val codigo: Int,
    val saida: String,
    val erro: String,
)
