/*
 * Closed set of SituacaoDoPedido states, each with a fixed Portuguese message; only Falhou carries
 * data and builds its message from it.
 */
package com.normetra.operador.impressao

sealed interface SituacaoDoPedido {
    val mensagem: String

    data object Pendente : SituacaoDoPedido {
        override val mensagem = "Na fila do Windows: o ticket sai quando ele receber pela internet."
    }

    data object Impresso : SituacaoDoPedido {
        override val mensagem = "Ticket impresso no Windows."
    }

    data class Falhou(val motivo: String?) : SituacaoDoPedido {
        /**
         * A null motivo is dropped, leaving only the base sentence; a motivo "Sem papel" gives the
         * base sentence, one space, then "Sem papel".
         */
        override val mensagem =
            listOfNotNull("O Windows não imprimiu o ticket.", motivo).joinToString(" ")
    }

    data object Expirado : SituacaoDoPedido {
        override val mensagem = "Não impresso: pedido expirado"
    }

    data object SemNoticia : SituacaoDoPedido {
        override val mensagem = "Ticket enviado ao Windows. Ainda sem notícia dele."
    }
}
