package com.normetra.operador.mapa

/** Um filtro montado com a quantidade de vagas em cada situação. */
data class OpcaoDeFiltro(
    val filtro: FiltroDoMapa,
    val quantidade: Int,
    val marcado: Boolean,
) {
    /**
     * Count follows after one space, e.g. label "X" with 4 gives "X 4".
     */
    val rotulo: String get() = "${filtro.rotulo} $quantidade"
}
