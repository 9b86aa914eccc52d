package com.normetra.operador.mapa

import com.normetra.operador.texto.quantidade

/**
 * Lotação da unidade, para mostrar a ocupação do estacionamento numa tela só.
 *
 * Conta pelas vagas que o próprio mapa retorna; carros no pátio sem vaga ocupada somam à
 * ocupação e saem das livres.
 */
data class OcupacaoDaUnidade(
    val vagasAtivas: Int,
    val vagasLivresNoMapa: Int,
    val vagasOcupadas: Int,
    val noPatio: Int,
) {
    val temVagas: Boolean get() = vagasAtivas > 0

    /** Carros no pátio que não têm vaga desenhada — somam à ocupação. */
    val semVaga: Int get() = (noPatio - vagasOcupadas).coerceAtLeast(0)

    val ocupadas: Int get() = vagasOcupadas + semVaga

    /**
     * Cars without a spot use up free spots, but the count never goes below zero.
     */
    val livres: Int get() = (vagasLivresNoMapa - semVaga).coerceAtLeast(0)

    /**
     * Integer division rounds down; capped at 100 because cars without a spot can outnumber active
     * spots. E.g. 42 occupied of 85 gives 49.
     */
    val percentual: Int
        get() = if (temVagas) (ocupadas * 100 / vagasAtivas).coerceAtMost(100) else 0

    /** "72 % ocupado". */
    val rotulo: String get() = "$percentual % ocupado"

    /** "43 livres de 85". */
    val livresDe: String get() = "${quantidade(livres, "livre", "livres")} de $vagasAtivas"

    val resumo: String get() = "ocupado · $livresDe"

    companion object {
        /**
         * Conta as vagas da unidade inteira. Livre é a vaga sem estadia cuja situação é
         * [SituacaoDaVaga.LIVRE]; ocupada é a que tem estadia.
         */
        fun de(estrutura: EstruturaDoMapa, noPatio: Int): OcupacaoDaUnidade {
            val vagas = estrutura.vagasAtivas
            val livres = estrutura.vagas.count {
                it.estadia == null && SituacaoDaVaga.doStatus(it.status) == SituacaoDaVaga.LIVRE
            }
            // Any spot with a stay counts as occupied, whatever its status.
            val ocupadas = estrutura.vagas.count { it.estadia != null }
            return OcupacaoDaUnidade(vagas, livres, ocupadas, noPatio)
        }
    }
}

/**
 * Whole-number scale for percentages: 100 means fully occupied.
 */
private const val CEM_POR_CENTO = 100
