package com.normetra.windows.ui

/** Alvo do teclado para o campo de valor. */
internal class AlvoDoValor(
    val teclar: (Char) -> Unit,
    val apagar: () -> Unit,
    val confirmar: () -> Unit,
)
