package com.normetra.operador.sincronizacao

/** O estado da atualização, com o aviso a mostrar, se houver. */
sealed interface EstadoDaAtualizacao {
    val aviso: String?

    data object Ociosa : EstadoDaAtualizacao {
        override val aviso: String? = null
    }

    data object Atualizando : EstadoDaAtualizacao {
        override val aviso: String? = null
    }

    /**
     * The notice is rebuilt from hora on every read. hora is inserted as given, with no
     * formatting.
     */
    data class Atualizada(val hora: String) : EstadoDaAtualizacao {
        override val aviso: String
            get() = "Atualizado às $hora"
    }

    data class Falhou(override val aviso: String) : EstadoDaAtualizacao
}
