package com.normetra.operador.fila

import com.normetra.dados.StatusDaVez

/** Um atendente da fila da unidade, como a tela o mostra. */
data class AtendenteNaTela(
    val nome: String,
    val status: StatusDaVez,
    val voce: Boolean,
) {
    /**
     * Recomputed from status on each read, so it is never stored.
     */
    val rotulo: String get() = rotuloDaVez(status)
}
