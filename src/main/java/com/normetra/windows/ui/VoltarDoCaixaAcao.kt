/*
 * No-argument function object that forwards each call to the operator navigation's voltarDoCaixa
 * method.
 */
package com.normetra.windows.ui

import com.normetra.operador.navegacao.NavegacaoDoOperador

internal class VoltarDoCaixaAcao(private val navegacao: NavegacaoDoOperador) : () -> Unit {
    override fun invoke() = navegacao.voltarDoCaixa()
}
