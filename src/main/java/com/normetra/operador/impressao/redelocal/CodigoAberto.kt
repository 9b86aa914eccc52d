package com.normetra.operador.impressao.redelocal

import kotlin.time.Instant

/** O código de pareamento em aberto, válido até [validoAte]. */
data class CodigoAberto(val codigo: String, val validoAte: Instant) {
    /**
     * Derived from codigo on every read and left out of equals.
     */
    val naTela: String
        get() = CodigoDoPareamento.naTela(codigo)
}
