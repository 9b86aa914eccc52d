package com.normetra.windows

import com.normetra.operador.impressao.EnderecoDoWindowsNoBanco
import com.normetra.operador.impressao.redelocal.AnuncioNaRedeLocal
import com.normetra.operador.impressao.redelocal.EnderecosDaRedeLocal
import com.normetra.operador.impressao.redelocal.VigiaDoEndereco

import kotlinx.coroutines.CoroutineScope

/**
 * Vigia o endereço principal do computador na rede local: cada endereço achado é gravado no
 * banco e anunciado na rede.
 */
internal class VigiaDoEnderecoDoOperador(
    private val anuncio: AnuncioNaRedeLocal,
    private val enderecoNoBanco: EnderecoDoWindowsNoBanco,
    private val aparelhoId: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // finally also runs on cancellation or an exception, so the announcement stops however
        // vigiar ends.
        try {
            // Each principal address read is saved under aparelhoId and then announced.
            VigiaDoEndereco(
                atual = { EnderecosDaRedeLocal.principal() },
                mudou = GravacaoDoEndereco(enderecoNoBanco, aparelhoId, anuncio),
            ).vigiar()
        } finally {
            // Quando a vigia termina, o anúncio na rede também para.
            anuncio.parar()
        }
    }
}
