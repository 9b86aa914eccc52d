/*
 * No-argument function object that calls voltarAoInicio on the operator navigation, as
 * VoltarAoInicioDaSaidaAcao does.
 */
package com.normetra.windows.ui

import com.normetra.operador.navegacao.NavegacaoDoOperador

internal class VoltarAoInicioDaEntradaAcao(private val navegacao: NavegacaoDoOperador) : () -> Unit {
    override fun invoke() = navegacao.voltarAoInicio()
}
