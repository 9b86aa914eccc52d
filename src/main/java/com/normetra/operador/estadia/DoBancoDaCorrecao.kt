package com.normetra.operador.estadia

/** O que a correção precisa ver no banco. */
internal data class DoBancoDaCorrecao(
    val estadia: EstadiaParaMudar?,
    val permitida: Boolean,
)
