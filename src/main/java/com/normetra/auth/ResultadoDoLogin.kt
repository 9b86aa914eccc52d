package com.normetra.auth

/** O que aconteceu na tentativa de entrada. */
sealed interface ResultadoDoLogin {
    data object Entrou : ResultadoDoLogin

    data object CredenciaisInvalidas : ResultadoDoLogin

    data object MuitasTentativas : ResultadoDoLogin

    /**
     * Kept apart from Falha so a lost connection is told apart from other failures.
     */
    data object SemConexao : ResultadoDoLogin

    /** Qualquer outra falha. */
    data object Falha : ResultadoDoLogin
}
