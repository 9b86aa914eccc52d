package com.normetra.windows.ui

/**
 * O aviso sobre a versão instalada: título, texto e rótulo, e se o aviso é de erro.
 */
data class AvisoDaVersaoNova(
    val titulo: String,
    val texto: String,
    val rotulo: String,
    val erro: Boolean,
)
