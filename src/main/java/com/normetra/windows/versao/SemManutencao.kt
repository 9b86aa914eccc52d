package com.normetra.windows.versao

/**
 * Manutencao que nao faz nada.
 */
object SemManutencao : ManutencaoDoCanal {
    /**
     * Ignores the list entirely, whether empty or full of duplicates.
     */
    override suspend fun rodar(comandos: List<ComandoPublicado>) {
        // nada a fazer
    }
}
