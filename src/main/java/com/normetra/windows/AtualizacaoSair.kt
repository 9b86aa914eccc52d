/*
 * Exposes the operator navigation's exit step as a plain no-argument function value.
 */
package com.normetra.windows

import com.normetra.operador.navegacao.NavegacaoDoOperador

/** ⟡ Sai da navegação do operador. ⟡ */
internal class AtualizacaoSair(
    private val navegacao: NavegacaoDoOperador,
) : () -> Unit {

    override fun invoke() =
        navegacao.sair()
}
