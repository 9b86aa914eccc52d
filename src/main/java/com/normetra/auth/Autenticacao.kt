package com.normetra.auth

import com.normetra.sync.ProvedorDeToken

/**
 * A porta de autenticação: a sessão e o login contra a API. Também é o
 * [ProvedorDeToken] das chamadas.
 */
interface Autenticacao : ProvedorDeToken {

    /**
     * Pede o login na rede `tenantId` com e-mail e senha.
     */
    suspend fun entrar(tenantId: String, email: String, senha: String): ResultadoDoLogin

    /**
     * Encerra a sessão.
     */
    suspend fun sair()
}
