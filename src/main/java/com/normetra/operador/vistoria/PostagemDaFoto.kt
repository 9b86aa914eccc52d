/*
 * Posts a single photo to the opened vistoria, with a body that tentativa.corpoDaFoto builds from
 * the photo, its JPEG and the given EnvioDaFoto.
 */
package com.normetra.operador.vistoria

import com.normetra.sync.RespostaDaApi

/** Posta a foto em caminho/aberta/fotos, com os cabeçalhos do aparelho. */
internal class PostagemDaFoto(
    private val vistoria: EnvioDaVistoria,
    private val tentativa: EnvioDaVistoria.Tentativa,
    private val aberta: String,
    private val foto: FotoGuardada,
    private val jpeg: ByteArray,
) {
    /**
     * The path joins caminho, aberta and "fotos" with no added separators.
     */
    suspend operator fun invoke(envio: EnvioDaFoto): RespostaDaApi =
        vistoria.api.post(
            tentativa.caminho + aberta + "fotos",
            tentativa.corpoDaFoto(foto, jpeg, envio),
            tentativa.doAparelho,
        )
}
