package com.normetra.operador.mapa

/**
 * A estrutura do mapa: os andares, os setores, as vagas e os elementos
 * desenhados na planta.
 */
data class EstruturaDoMapa(
    val andares: List<AndarLocal> = emptyList(),
    val setores: List<SetorLocal> = emptyList(),
    val vagas: List<VagaLocal> = emptyList(),
    val elementos: List<ElementoLocal> = emptyList(),
) {
    /** O andar de nível 0; sem ele, o primeiro da lista. */
    val andarInicial: AndarLocal?
        get() = andares.firstOrNull { it.nivel == 0 } ?: andares.firstOrNull()

    /** Quantidade de vagas. */
    val vagasAtivas: Int get() = vagas.size
}
