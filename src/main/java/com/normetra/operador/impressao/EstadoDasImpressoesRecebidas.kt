package com.normetra.operador.impressao

/** O que a tela mostra. */
data class EstadoDasImpressoesRecebidas(
    val filtros: List<OpcaoDoFiltro> = emptyList(),
    val linhas: List<ImpressaoRecebida> = emptyList(),
    // Por que a lista aparece vazia; nulo quando não há o que dizer.
    val vazio: String? = null,
)
