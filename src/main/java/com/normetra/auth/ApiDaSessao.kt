package com.normetra.auth

/**
 * A parte da API usada no fluxo de entrada: descobrir a rede pelo endereço, pedir o
 * perfil do usuário logado e trocar a senha.
 */
interface ApiDaSessao {

    /**
     * Busca a rede pelo endereço. Público: roda antes de existir sessão.
     */
    suspend fun loginDaRede(slug: String): ResultadoDaRede

    /**
     * O perfil do usuário logado e as permissões dele na rede e em cada unidade.
     */
    suspend fun eu(): ResultadoDoEu

    /**
     * Troca a senha do usuário logado.
     */
    suspend fun trocarSenha(senha: String): ResultadoDaTroca
}
