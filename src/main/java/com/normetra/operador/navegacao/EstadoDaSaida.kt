package com.normetra.operador.navegacao

/**
 * Diz se o operador pode sair e, quando não pode, o aviso a exibir.
 */
sealed interface EstadoDaSaida {
    /**
     * Null for Livre and Saindo; EnvioPendente always has text.
     */
    val aviso: String?

    data object Livre : EstadoDaSaida {
        override val aviso: String? = null
    }

    data class EnvioPendente(
        /**
         * Mensagem sobre o envio parado, colocada no início do aviso; sem ela, usa-se o aviso genérico.
         */
        val parado: String? = null,
    ) : EstadoDaSaida {
        /**
         * parado is followed by a single space before the fixed sentence.
         */
        override val aviso: String
            get() =
                if (parado == null) {
                    "Há registros ainda não enviados ao servidor. Aguarde a conexão para sair."
                } else {
                    "$parado Não é possível sair até o envio terminar."
                }
    }

    /**
     * Also has no aviso, like Livre; tell the two apart by type.
     */
    data object Saindo : EstadoDaSaida {
        override val aviso: String? = null
    }
}
