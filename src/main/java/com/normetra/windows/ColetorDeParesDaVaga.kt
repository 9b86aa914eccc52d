package com.normetra.windows

import com.normetra.operador.patio.EstadoDaNovaEntrada

import kotlinx.coroutines.flow.FlowCollector

/**
 * Coletor que monta o par da vaga sugerida e se ela é da reserva.
 */
class ColetorDeParesDaVaga(
    private val destino: FlowCollector<Pair<String?, Boolean>>
) : FlowCollector<EstadoDaNovaEntrada> {
    override suspend fun emit(valor: EstadoDaNovaEntrada) {
        // The pair holds the spot first and the reserve flag second, the order PreferenciaDeVaga
        // reads.
        destino.emit(valor.vagaSugerida to valor.vagaSugeridaDaReserva)
    }
}
