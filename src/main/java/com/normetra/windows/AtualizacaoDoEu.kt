package com.normetra.windows

import com.normetra.auth.ResultadoDoEu
import com.normetra.operador.marca.ApiDaSessaoComAMarca

/** Pede o `eu` da sessão à API da marca. */
internal class AtualizacaoDoEu(private val api: ApiDaSessaoComAMarca) : suspend () -> ResultadoDoEu {
    /**
     * Each call makes a new request to eu, and nothing is cached.
     */
    override suspend fun invoke(): ResultadoDoEu = api.eu()
}
