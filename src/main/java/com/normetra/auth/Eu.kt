package com.normetra.auth

/**
 * O que o usuário pode fazer numa rede.
 *
 * @property status a leitura operacional; não participa das permissões
 * @property somenteLeitura não participa das permissões
 * @property permissoesDaRede códigos valendo na rede inteira
 * @property permissoesPorUnidade códigos valendo em uma unidade específica
 */
data class Eu(
    val usuarioId: String,
    val status: StatusDoUsuario,
    val somenteLeitura: Boolean,
    val permissoesDaRede: Set<String> = emptySet(),
    val permissoesPorUnidade: Map<String, Set<String>> = emptyMap(),
) {
    /**
     * Vale a permissão, olhando a rede inteira e, além dela, a unidade.
     */
    fun temPermissao(unidadeId: String, codigo: String): Boolean =
        codigo in permissoesDaRede || codigo in permissoesPorUnidade[unidadeId].orEmpty()

    /** A tela para a qual o login leva, só pela leitura operacional do status. */
    val proximoPasso: ProximoPasso
        get() = when (status) {
            // There is no else branch, so a new StatusDoUsuario value won't compile until it gets
            // a step here. Only the status decides the step; permissions and somenteLeitura never
            // change it.
            StatusDoUsuario.CONVIDADO -> ProximoPasso.TROCAR_A_SENHA
            StatusDoUsuario.ATIVO -> ProximoPasso.ENTRAR
            StatusDoUsuario.SEM_ACESSO -> ProximoPasso.SEM_ACESSO
        }
}
