package com.normetra.operador.marca

import com.normetra.auth.ApiDaSessao
import com.normetra.auth.ResultadoDaRede
import com.normetra.auth.ResultadoDaTroca
import com.normetra.auth.ResultadoDoEu

/**
 * Decora a API de sessão para que a resposta do login na rede atualize as
 * marcas.
 *
 * O contrato não muda: o que sobe é o que desce. As demais chamadas (eu,
 * trocar senha) passam direto.
 */
class ApiDaSessaoComAMarca(
    private val api: ApiDaSessao,
    private val marcas: MarcasDaRede,
) : ApiDaSessao {

    override suspend fun loginDaRede(slug: String): ResultadoDaRede {
        // The wrapped call runs first; only an Encontrada result refreshes the marks, and every
        // result is returned unchanged.
        val resultado = api.loginDaRede(slug)
        (resultado as? ResultadoDaRede.Encontrada)?.let { encontrada ->
            marcas.atualizar(encontrada.rede)
        }
        return resultado
    }

    override suspend fun eu(): ResultadoDoEu = api.eu()

    override suspend fun trocarSenha(senha: String): ResultadoDaTroca = api.trocarSenha(senha)
}
