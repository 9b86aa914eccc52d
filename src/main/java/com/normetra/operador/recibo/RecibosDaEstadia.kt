package com.normetra.operador.recibo

import com.normetra.ticket.TomadorDoRecibo

/**
 * Busca o recibo de uma estadia e grava o nome e o CPF ou CNPJ de quem o recebe.
 */
interface RecibosDaEstadia {
    suspend fun buscar(estadiaId: String): BuscaDoRecibo
    /**
     * Takes the fetched DadosDoRecibo so an implementation can route by its fields.
     */
    suspend fun gravarTomador(dados: DadosDoRecibo, tomador: TomadorDoRecibo): String?
}
