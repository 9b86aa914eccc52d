package com.normetra.windows.ui

/**
 * Folha aberta sobre um registro do pátio, identificado pela estadia.
 */
sealed interface FolhaDoRegistroNoPatio {
    /**
     * Shared by every variant, so callers can read the stay id without matching on the type.
     */
    val estadiaId: String

    data class Reimpressao(override val estadiaId: String) : FolhaDoRegistroNoPatio
    data class CorrecaoDoVeiculo(override val estadiaId: String) : FolhaDoRegistroNoPatio
    data class CancelamentoDoRepetido(override val estadiaId: String) : FolhaDoRegistroNoPatio
}
