/*
 * A sealed command set in which each wrapper marks which field its nested command targets.
 */
package com.normetra.windows.ui

internal sealed interface ComandoDaSaida {
    data class Placa(val comando: ComandoDaPlaca) : ComandoDaSaida
    data class Valor(val comando: ComandoDoValor) : ComandoDaSaida
    /**
     * This has the same payload as Valor, so only the wrapper type tells them apart.
     */
    data class ValorDoDesconto(val comando: ComandoDoValor) : ComandoDaSaida
    data object LiberarPaga : ComandoDaSaida
    data object VoltarABusca : ComandoDaSaida
}
