/*
 * Result of Rede.ler, either a parsed network destination or a reason shown to the user.
 */
package com.normetra.windows.impressao

sealed interface EnderecoLido {
    data class Valido(val rede: DestinoDaImpressora.Rede) : EnderecoLido
    data class Invalido(val motivo: String) : EnderecoLido
}
