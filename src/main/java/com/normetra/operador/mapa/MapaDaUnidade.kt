/*
 * Holds a unit's floors and occupancy, and derives views from them: a warning text when cars lack
 * a spot, flat lists of spots filtered by situation across every floor, and floor lookups by spot
 * or by id. The getters are recomputed on each access, not cached.
 */
package com.normetra.operador.mapa

import com.normetra.operador.texto.quantidade

data class MapaDaUnidade(
    val andares: List<AndarDoMapa>,
    val andarInicialId: String?,
    val ocupacao: OcupacaoDaUnidade
) {
    val avisoSemVaga: String?
        get() = ocupacao.semVaga.takeIf { it > 0 }?.let {
            quantidade(it, "carro", "carros") + " no pátio sem vaga registrada"
        }

    val vagasLivres: List<VagaLivre>
        get() = vagasEm(setOf(SituacaoDaVaga.LIVRE))

    /** As vagas livres mais as reservadas. */
    val vagasDaEntrada: List<VagaLivre>
        get() = vagasEm(setOf(SituacaoDaVaga.LIVRE, SituacaoDaVaga.RESERVADA))

    /**
     * Walks the floors in list order, copying each matching spot together with its floor's nome.
     */
    private fun vagasEm(situacoes: Set<SituacaoDaVaga>): List<VagaLivre> =
        andares.flatMap { andar ->
            andar.vagas
                .filter { it.situacao in situacoes }
                .map {
                    // Only RESERVADA sets reservada, so vagasLivres never sets it.
                    VagaLivre(
                        id = it.id,
                        codigo = it.codigo,
                        setor = it.setor,
                        andar = andar.nome,
                        tipo = it.tipo,
                        categoriasAceitas = it.categoriasAceitas,
                        reservada = it.situacao == SituacaoDaVaga.RESERVADA
                    )
                }
        }

    /**
     * Returns the id of the first floor whose vaga lookup finds the spot, or null if none does.
     */
    fun andarDaVaga(vagaId: String?): String? =
        andares.firstOrNull { it.vaga(vagaId) != null }?.id

    /**
     * Falls back to andarInicialId, then to the first floor, so the result is null only when
     * andares is empty.
     */
    fun andar(id: String?): AndarDoMapa? =
        andares.firstOrNull { it.id == id }
            ?: andares.firstOrNull { it.id == andarInicialId }
            ?: andares.firstOrNull()

    companion object {
        // With no floors and zero occupancy, avisoSemVaga is null and both lists are empty.
        val VAZIO = MapaDaUnidade(emptyList(), null, OcupacaoDaUnidade(0, 0, 0, 0))
    }
}
