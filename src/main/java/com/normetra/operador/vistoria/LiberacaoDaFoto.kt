package com.normetra.operador.vistoria

/** Pede a url de liberação da foto. */
internal class LiberacaoDaFoto(
    private val vistoria: EnvioDaVistoria,
    private val daFoto: List<String>,
    private val doAparelho: Map<String, String>,
) {
    /**
     * Asks again on every call; nothing is cached here.
     */
    suspend operator fun invoke(): EnvioDaFoto? =
        vistoria.urlDaLiberacao(daFoto, doAparelho)
}
