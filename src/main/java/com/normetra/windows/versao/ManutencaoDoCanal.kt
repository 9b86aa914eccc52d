package com.normetra.windows.versao

/* Roda os comandos de manutenção publicados com a versão. */
interface ManutencaoDoCanal {
    /**
     * The list may be empty when the manifest publishes no commands.
     */
    suspend fun rodar(comandos: List<ComandoPublicado>)
}
