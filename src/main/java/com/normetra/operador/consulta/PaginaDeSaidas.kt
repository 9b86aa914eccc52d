package com.normetra.operador.consulta

/**
 * Página da lista de saídas: os itens com o total, ou a indicação de que a lista
 * está indisponível, com a mensagem correspondente.
 */
sealed interface PaginaDeSaidas {
    /**
     * Nothing here ties total to saidas.size; both are set independently.
     */
    data class Itens(val saidas: List<SaidaNoHistorico>, val total: Int) : PaginaDeSaidas
    data class Indisponivel(val mensagem: String) : PaginaDeSaidas
}
