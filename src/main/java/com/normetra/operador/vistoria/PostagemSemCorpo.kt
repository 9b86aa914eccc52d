package com.normetra.operador.vistoria

import com.normetra.sync.RespostaDaApi

/**
 * Posta no caminho da foto sem nada no corpo, com os cabeçalhos do aparelho.
 */
internal class PostagemSemCorpo(
    private val vistoria: EnvioDaVistoria,
    private val daFoto: List<String>,
    private val doAparelho: Map<String, String>,
) {
    /**
     * Posts to daFoto exactly as given, with no segment appended.
     */
    suspend operator fun invoke(envio: EnvioDaFoto): RespostaDaApi =
        vistoria.api.post(daFoto, SEM_CORPO, doAparelho)
}
