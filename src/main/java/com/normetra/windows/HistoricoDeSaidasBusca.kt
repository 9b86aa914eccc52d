/*
 * Exposes HistoricoDeSaidas.buscar as a suspend function from a day, a filter string and a page
 * number to a PaginaDeSaidas.
 */
package com.normetra.windows

import com.normetra.operador.consulta.DiaDoHistorico
import com.normetra.operador.consulta.HistoricoDeSaidas
import com.normetra.operador.consulta.PaginaDeSaidas

private class HistoricoDeSaidasBusca(
    private val origem: HistoricoDeSaidas,
) : suspend (DiaDoHistorico, String, Int) -> PaginaDeSaidas {

    /**
     * All three arguments pass through unchanged and in order.
     */
    override suspend fun invoke(dia: DiaDoHistorico, filtro: String, pagina: Int): PaginaDeSaidas =
        origem.buscar(dia, filtro, pagina)
}
