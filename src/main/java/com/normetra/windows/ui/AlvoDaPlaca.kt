package com.normetra.windows.ui

/** Alvo do teclado para o campo de placa. */
internal class AlvoDaPlaca(
    val teclar: (Char) -> Unit,
    val apagar: () -> Unit,
    val limpar: () -> Unit,
    val confirmar: () -> Unit,
    val voltar: () -> Unit,
)
