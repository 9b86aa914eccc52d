package com.normetra.operador.mapa

/**
 * Defaults start in loading with an empty map, so semVagas stays false until loading ends.
 */
data class EstadoDoMapa(
    val carregando: Boolean = true,
    val mapa: MapaDaUnidade = MapaDaUnidade.VAZIO,
    val andar: AndarDoMapa? = null,
    val filtro: FiltroDoMapa = FiltroDoMapa.TODAS,
    val selecionada: VagaDoMapa? = null,
) {
    /** O andar atual tem desenho. */
    val desenhado: Boolean get() = andar?.desenho != null

    /** Já terminou de carregar e a unidade não tem vagas. */
    val semVagas: Boolean get() = !carregando && !mapa.ocupacao.temVagas

    /**
     * Uma opção por filtro; os que só valem com vagas somem quando não há
     * nenhuma no andar, a menos que estejam marcados.
     */
    val filtros: List<OpcaoDeFiltro>
        get() = FiltroDoMapa.entries
            .map { OpcaoDeFiltro(it, andar?.quantas(it) ?: 0, it == filtro) }
            .filter { !(it.filtro.soComVagas && it.quantidade <= 0 && !it.marcado) }

    /**
     * For example, "Unit" with floor "L1" gives "Unit · L1"; with no floor, just "Unit".
     */
    fun subtitulo(nomeDaUnidade: String): String =
        listOfNotNull(nomeDaUnidade, andar?.nome).joinToString(" · ")
}
