package com.normetra.auth

/**
 * Resultado de propor a nova senha.
 */
sealed interface ResultadoDaTroca {

    /** Senha trocada. */
    data object Trocada : ResultadoDaTroca

    /** Primeiro acesso concluído. */
    data object PrimeiroAcessoConcluido : ResultadoDaTroca

    /** Senha não aceita. */
    data class Recusada(val status: Int, val erro: String?) : ResultadoDaTroca

    /** Sem conexão. */
    data object SemConexao : ResultadoDaTroca

    /** Não havia usuário para trocar a senha. */
    data object SemUsuario : ResultadoDaTroca
}
