package com.normetra.auth

/** O resultado do pedido dos dados do usuário. */
sealed interface ResultadoDoEu {
    data class Ok(val eu: Eu) : ResultadoDoEu

    /**
     * Only status 401 or 403 ends the local session; erro may be null.
     */
    data class Recusado(val status: Int, val erro: String?) : ResultadoDoEu

    /**
     * No response reached the app, so the local session is kept.
     */
    data object SemConexao : ResultadoDoEu

    /** Não há usuário logado. */
    data object SemUsuario : ResultadoDoEu
}
