package com.normetra.operador.autorizacao

import com.normetra.auth.ApiDaSessao
import com.normetra.auth.Autenticacao
import com.normetra.auth.ResultadoDoEu
import com.normetra.auth.ResultadoDoLogin
import com.normetra.operador.sessao.MensagensDaEntrada

private const val SEM_PERMISSAO = "Este usuário não pode autorizar isto nesta unidade."

/**
 * A autorização do supervisor com e-mail e senha, pela internet.
 *
 * Usa uma [autenticacao] só do supervisor, separada da do operador, e a [api]
 * ligada a ela: entra na rede [tenantId], pede o perfil (`v1/eu`) e confere a
 * permissão do pedido na unidade. A sessão do supervisor sai logo depois.
 */
class AutorizacaoOnline(
    private val autenticacao: Autenticacao,
    private val api: ApiDaSessao,
    private val tenantId: String,
) {
    suspend fun autorizar(
        unidadeId: String,
        pedido: AutorizacaoPedida,
        email: String,
        senha: String,
    ): ResultadoDaAutorizacao {
        val login = autenticacao.entrar(tenantId, email.trim(), senha)
        if (login != ResultadoDoLogin.Entrou) {
            return ResultadoDaAutorizacao.Recusada(MensagensDaEntrada.doLogin(login))
        }
        return try {
            when (val eu = api.eu()) {
                is ResultadoDoEu.Ok ->
                    if (eu.eu.temPermissao(unidadeId, pedido.permissao.codigo)) {
                        ResultadoDaAutorizacao.Autorizada(eu.eu.usuarioId)
                    } else {
                        ResultadoDaAutorizacao.Recusada(SEM_PERMISSAO)
                    }
                else -> ResultadoDaAutorizacao.Recusada(MensagensDaEntrada.doEu(eu))
            }
        } finally {
            autenticacao.sair()
        }
    }
}
