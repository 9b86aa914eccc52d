/*
 * Finds the Windows computer chosen from the current list and the saved choice, and sends requests
 * to a given computer over the local network. Sending runs in a fixed order: fetch the computer's
 * key, build a destination signed with the seed and that key, look up its network address, then
 * send. A missing key or address ends the send with null before anything reaches the network.
 */
package com.normetra.operador.impressao

import com.normetra.operador.impressao.redelocal.AssinaturaPeloAparelho
import com.normetra.operador.impressao.redelocal.DestinoDaRedeLocal
import com.normetra.operador.impressao.redelocal.EnderecoNaRede
import com.normetra.operador.impressao.redelocal.PedidoPelaRedeLocal
import com.normetra.operador.impressao.redelocal.RespostaDaImpressaoNaRede

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/** Envia pedidos, pela rede local, ao computador Windows escolhido. */
class PeloWindowsEscolhido(
    private val computadores: Flow<List<ComputadorComImpressora>>,
    private val guardado: WindowsEscolhidoGuardado,
    private val chaveDoComputador: suspend (computadorId: String) -> ByteArray?,
    private val semente: () -> ByteArray,
    private val localizar: suspend (DestinoDaRedeLocal) -> EnderecoNaRede?,
    private val enviarNaRede: suspend (
        DestinoDaRedeLocal,
        EnderecoNaRede,
        PedidoPelaRedeLocal,
    ) -> RespostaDaImpressaoNaRede?,
) {
    /**
     * Reads only the first emission of the computers flow, so the result reflects the list at call
     * time and does not follow later changes.
     */
    suspend fun escolhido(): ComputadorComImpressora? =
        EscolhaDoWindows.de(computadores.first(), guardado.ler())?.computador

    /** Sem chave do computador, ou sem endereço na rede, resulta em null. */
    suspend fun enviar(
        computadorId: String,
        pedido: PedidoPelaRedeLocal,
    ): RespostaDaImpressaoNaRede? {
        // Without a key no signature can be built, so nothing is looked up or sent.
        val chave = chaveDoComputador(computadorId) ?: return null
        val destino = DestinoDaRedeLocal(computadorId, AssinaturaPeloAparelho(semente(), chave))
        // The lookup needs the signed destination, so it must come after the signature.
        val endereco = localizar(destino) ?: return null
        return enviarNaRede(destino, endereco, pedido)
    }
}
