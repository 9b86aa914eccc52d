/*
 * Adapts ImpressaoDoTicket into a suspend function that prints the ticket for an AberturaDeEstadia
 * and returns its ResultadoDaImpressao.
 */
package com.normetra.windows

import com.normetra.dados.AberturaDeEstadia
import com.normetra.operador.impressao.ImpressaoDoTicket
import com.normetra.operador.impressao.ResultadoDaImpressao

private class ImprimirTicket(private val origem: ImpressaoDoTicket) :
    suspend (AberturaDeEstadia) -> ResultadoDaImpressao {

    override suspend fun invoke(abertura: AberturaDeEstadia): ResultadoDaImpressao = origem.imprimir(abertura)
}
