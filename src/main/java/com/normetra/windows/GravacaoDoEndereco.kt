package com.normetra.windows

import com.normetra.operador.impressao.EnderecoDoWindowsNoBanco
import com.normetra.operador.impressao.redelocal.AnuncioNaRedeLocal

/** O endereço achado é gravado no banco e depois anunciado na rede local. */
internal class GravacaoDoEndereco(
    private val enderecoNoBanco: EnderecoDoWindowsNoBanco,
    private val aparelhoId: String,
    private val anuncio: AnuncioNaRedeLocal,
) : suspend (String?) -> Unit {
    override suspend fun invoke(endereco: String?) {
        // Saved before announcing, so if gravar throws, the address is never announced.
        enderecoNoBanco.gravar(aparelhoId, endereco)
        anuncio.anunciar(endereco)
    }
}
