package com.normetra.operador.mapa

data class AndarDoMapa(
    val id: String,
    val nome: String,
    val setores: List<SetorDoMapa>,
    val desenho: DesenhoDoAndar? = null,
) {
    /**
     * Flattened once at construction, in sector order. It sits outside the constructor, so equals
     * and copy ignore it.
     */
    val vagas: List<VagaDoMapa> = setores.flatMap { it.vagas }

    /** Cada situação possível, com quantas vagas o andar tem nela, mesmo quando nenhuma. */
    val situacoes: List<Contagem<SituacaoDaVaga>>
        get() = SituacaoDaVaga.entries.map { situacao -> Contagem(situacao, vagas.count { it.situacao == situacao }) }

    /** Cada tipo com sigla presente no andar, com quantas vagas são desse tipo. */
    val marcadores: List<Contagem<TipoDaVaga>>
        get() = TipoDaVaga.entries
            .filter { it.sigla != null }
            .map { tipo -> Contagem(tipo, vagas.count { it.tipo == tipo }) }
            .filter { it.quantidade > 0 }

    /**
     * The count is redone on every call, over all slots.
     */
    fun quantas(filtro: FiltroDoMapa): Int = vagas.count { filtro.atende(it) }

    /**
     * If ids repeat, the first slot in sector order wins.
     */
    fun vaga(id: String?): VagaDoMapa? = vagas.firstOrNull { it.id == id }
}
