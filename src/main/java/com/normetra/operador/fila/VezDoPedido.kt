package com.normetra.operador.fila

import kotlin.time.Duration

/**
 * De quem e a vez num pedido.
 */
sealed interface VezDoPedido {
    val texto: String

    /**
     * Pedido `SOLICITADO` atribuido a este operador: tempo que resta para aceitar.
     */
    data class Sua(val restante: Duration) : VezDoPedido {
        /**
         * vezDoPedido clamps negative remainders to exactly zero, so equality marks expiry.
         */
        val vencida: Boolean get() = restante == Duration.ZERO

        /**
         * inWholeSeconds truncates: 0.9 s shows "0 s" while not yet expired.
         */
        override val texto: String
            get() = if (vencida) {
                "Sua vez · prazo de aceite vencido"
            } else {
                "Sua vez · ${restante.inWholeSeconds} s para aceitar"
            }
    }

    /** `SOLICITADO` atribuido a outro operador. */
    data class DeOutro(val nome: String?) : VezDoPedido {
        /**
         * A null name, such as when details are absent, falls back to generic text.
         */
        override val texto: String get() = "Na vez de ${nome ?: "outro atendente"}"
    }

    /**
     * Rodizio com o pedido ainda sem responsavel: todos podem aceitar.
     */
    data object Livre : VezDoPedido {
        override val texto: String get() = "Livre para qualquer atendente"
    }
}
