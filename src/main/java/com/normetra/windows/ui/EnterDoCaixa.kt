package com.normetra.windows.ui

/**
 * O que o Enter faz na tela do caixa.
 */
enum class EnterDoCaixa { ABRIR, FECHAR, NADA }
