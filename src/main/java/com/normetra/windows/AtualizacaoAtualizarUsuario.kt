package com.normetra.windows

import com.normetra.auth.Eu
import com.normetra.operador.navegacao.NavegacaoDoOperador

/** ⟡ Atualiza o usuário na navegação do operador. ⟡ */
internal class AtualizacaoAtualizarUsuario(
    private val navegacao: NavegacaoDoOperador,
) : (Eu) -> Unit {

    /**
     * Compiles only while atualizarUsuario returns Unit, as the function type requires.
     */
    override fun invoke(usuario: Eu) =
        navegacao.atualizarUsuario(usuario)
}
