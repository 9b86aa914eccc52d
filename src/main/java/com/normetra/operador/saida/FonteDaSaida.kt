package com.normetra.operador.saida

import com.normetra.calculo.Unidade
import com.normetra.operador.servico.ServicoLancado
import kotlin.time.Instant

/**
 * Every lookup suspends, and all but multiplicadores may return null. Callers must handle a missing estadia, tabela,
 * contrato, services or prior charge each on its own.
 */
interface FonteDaSaida {
    suspend fun estadia(id: String): EstadiaParaSaida?

    /** A tabela vigente na entrada da estadia. */
    suspend fun tabelaDaEntrada(
        unidadeId: String,
        entradaEm: Instant,
        versaoDaEstadia: String?,
    ): TabelaDaEntrada?

    suspend fun multiplicadores(unidadeId: String): Unidade

    /** O contrato ligado à estadia. */
    suspend fun contratoDaEstadia(estadiaId: String): ContratoDaSaida?

    /** Lançamentos de serviço da estadia. */
    suspend fun servicosDaEstadia(estadiaId: String): List<ServicoLancado>?

    /** O que já foi cobrado da estadia. */
    suspend fun cobradoAntes(estadiaId: String): CobradoAntes?
}
