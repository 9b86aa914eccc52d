package com.normetra.windows.ui

/**
 * O que a placa decidiu sobre uma tecla: escrever, apagar, limpar, registrar ou voltar.
 */
internal sealed interface ComandoDaPlaca {
    /** Este caractere entrou na placa. */
    data class Teclar(val tecla: Char) : ComandoDaPlaca

    /** Apaga o caractere anterior. */
    data object Apagar : ComandoDaPlaca

    /** Zera a placa. */
    data object Limpar : ComandoDaPlaca

    /** Registra a placa digitada. */
    data object Registrar : ComandoDaPlaca

    /** Sai da placa. */
    data object Voltar : ComandoDaPlaca
}
