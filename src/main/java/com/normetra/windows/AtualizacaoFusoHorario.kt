package com.normetra.windows

import com.normetra.operador.navegacao.NavegacaoDoOperador

/**
 * Lê o fuso horário da navegação do operador.
 */
internal class AtualizacaoFusoHorario(
    private val navegacao: NavegacaoDoOperador,
) : () -> String? {

    /**
     * Asked on every call and never cached here; null outside the operational screens.
     */
    override fun invoke() =
        navegacao.fusoHorario()
}
