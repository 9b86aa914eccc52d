package com.normetra.auth

/**
 * Resultado de procurar a rede a partir do slug.
 */
sealed interface ResultadoDaRede {

    data class Encontrada(val rede: RedeParaLogin) : ResultadoDaRede

    /**
     * Every outcome except Encontrada is a Falhou, so one branch can handle all failures.
     */
    sealed interface Falhou : ResultadoDaRede

    /** Rede não encontrada para o slug. */
    data object Desconhecida : Falhou

    /** Sem conexão para confirmar a rede. */
    data object SemConexao : Falhou

    /** O servidor respondeu com um status de falha. */
    data class Falha(val status: Int) : Falhou

    data object Indisponivel : Falhou
}
