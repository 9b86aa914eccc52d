package com.normetra.operador.estadia

import com.normetra.operador.mapa.VagaLivre

/**
 * A estadia, a vaga livre escolhida para ela e o texto que acompanha a troca.
 */
internal data class TrocaConferida(
    val estadiaId: String,
    val vaga: VagaLivre,
    val texto: String,
)
