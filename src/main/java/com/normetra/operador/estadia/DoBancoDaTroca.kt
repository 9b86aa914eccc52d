package com.normetra.operador.estadia

import com.normetra.operador.mapa.VagaLivre

/** O que a troca precisa ver no banco. */
internal data class DoBancoDaTroca(
    val estadia: EstadiaParaTrocar?,
    val livres: List<VagaLivre>,
    val permitida: Boolean,
)
