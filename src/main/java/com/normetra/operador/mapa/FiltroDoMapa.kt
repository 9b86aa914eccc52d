/*
 * Each filter pairs a label with a predicate on a spot, and atende simply runs that predicate:
 * TODAS accepts every spot, four filters compare the spot's situation and three compare its type.
 */
package com.normetra.operador.mapa

/**
 * Os filtros do mapa: cada um tem um rótulo e decide se uma vaga o atende.
 */
enum class FiltroDoMapa(
    val rotulo: String,
    val soComVagas: Boolean = false,
    private val criterio: (VagaDoMapa) -> Boolean,
) {
    TODAS(rotulo = "Todas", criterio = { true }),
    LIVRES(rotulo = "Livres", criterio = { it.situacao == SituacaoDaVaga.LIVRE }),
    OCUPADAS(rotulo = "Ocupadas", criterio = { it.situacao == SituacaoDaVaga.OCUPADA }),
    /**
     * Only this entry and BLOQUEADAS set soComVagas; every other filter keeps the default false.
     */
    RESERVADAS(rotulo = "Reservadas", soComVagas = true, criterio = { it.situacao == SituacaoDaVaga.RESERVADA }),
    BLOQUEADAS(rotulo = "Bloqueadas", soComVagas = true, criterio = { it.situacao == SituacaoDaVaga.BLOQUEADA }),
    PCD(rotulo = "PCD", criterio = { it.tipo == TipoDaVaga.PCD }),
    ELETRICO(rotulo = "Elétrico", criterio = { it.tipo == TipoDaVaga.ELETRICO }),
    MOTO(rotulo = "Moto", criterio = { it.tipo == TipoDaVaga.MOTO }),
    ;

    fun atende(vaga: VagaDoMapa): Boolean = criterio(vaga)
}
