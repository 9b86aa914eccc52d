package com.normetra.operador.mapa

/**
 * A cena visual do andar: as vagas desenhadas, mais os elementos do local que
 * não são vagas.
 */
data class DesenhoDoAndar(
    val largura: Double,
    val altura: Double,
    val vagas: List<VagaDesenhada>,
    val elementos: List<ElementoLocal>,
) {
    companion object {
        /**
         * A folha da planta quando ela existe — onde coordenada e cena são a mesma
         * coisa. No andar sem planta, a cena mede o que o próprio desenho alcança.
         * `null` quando não há cena alguma.
         */
        fun de(
            planta: Planta?,
            vagas: List<VagaDesenhada>,
            elementos: List<ElementoLocal>,
        ): DesenhoDoAndar? {
            // This applies even when a plan exists. Nothing to draw means no scene.
            if (vagas.isEmpty() && elementos.isEmpty()) return null
            // The plan's size wins even if slots or elements reach past it.
            if (planta != null) return DesenhoDoAndar(planta.largura.toDouble(), planta.altura.toDouble(), vagas, elementos)
            val alcances = vagas.map { it.geometria.alcance } + elementos.map { it.geometria.alcance }
            // x and y maxima are taken independently from the origin. For example, reaches (12, 5)
            // and (8, 9) give a 12 × 9 scene.
            val alcance = alcances.fold(Ponto(0.0, 0.0)) { maior, p ->
                Ponto(java.lang.Math.max(maior.x, p.x), java.lang.Math.max(maior.y, p.y))
            }
            return DesenhoDoAndar(alcance.x, alcance.y, vagas, elementos)
        }
    }
}
