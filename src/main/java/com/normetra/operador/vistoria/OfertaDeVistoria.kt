package com.normetra.operador.vistoria

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf

/**
 * As vistorias que podem ser oferecidas numa unidade, por um aparelho.
 */
class OfertaDeVistoria internal constructor(
    private val unidadeId: String,
    private val aparelhoId: String,
    /** Se a vistoria pode ser oferecida agora. */
    val permitida: Flow<Boolean>,
    /** As vistorias que estão na fila. */
    private val naFila: Flow<Set<ChaveDaVistoria>>
) {

    /**
     * Fills in this offer's unit and device, so callers pass only stay data.
     */
    internal fun da(
        estadiaId: String,
        placa: String?,
        momento: MomentoDaVistoria
    ) = EstadiaDaVistoria(estadiaId, unidadeId, aparelhoId, placa, momento)

    /**
     * combine waits for both flows to emit once, then re-emits on any change. A null offer gives a
     * single null.
     */
    companion object {
        /**
         * As vistorias oferecidas enquanto permitidas; nulo quando não há
         * oferta ou quando ela não é permitida.
         */
        fun quandoPermitida(oferta: OfertaDeVistoria?): Flow<VistoriasOferecidas?> =
            oferta?.let { oferta ->
                combine(oferta.permitida, oferta.naFila) { permitida, naFila ->
                    if (permitida) VistoriasOferecidas(oferta, naFila) else null
                }
            } ?: flowOf(null)
    }
}
