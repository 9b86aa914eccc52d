package com.normetra.operador.vistoria

/**
 * Quais vistorias o operador ainda pode oferecer: o que a oferta traz, sem o
 * que já está na fila.
 *
 * A chave da fila é a estadia com o momento.
 */
class VistoriasOferecidas(
    private val oferta: OfertaDeVistoria,
    private val naFila: Set<ChaveDaVistoria>,
) {
    /**
     * Returns null when this stay and moment are already queued, because a second inspection of
     * that kind is not offered.
     */
    fun da(
        estadiaId: String,
        placa: String?,
        momento: MomentoDaVistoria,
    ): EstadiaDaVistoria? = when {
        /* Um sinistro é oferecido mesmo com outro na fila. */
        momento == MomentoDaVistoria.SINISTRO -> oferta.da(estadiaId, placa, momento)
        // This check must stay below the SINISTRO branch, or a queued claim would block another
        // one.
        ChaveDaVistoria(estadiaId, momento) in naFila -> null
        else -> oferta.da(estadiaId, placa, momento)
    }
}
