package com.normetra.windows.versao

/**
 * Uma versão publicada do aplicativo, com o artefato que a entrega e os comandos que ela publica.
 */
data class VersaoPublicada(
    /** A versão publicada. */
    val versao: Versao,
    /** Nome do artefato. */
    val arquivo: String,
    /** SHA-256 do artefato, para conferência. */
    val sha256: String,
    /** Tamanho do artefato. */
    val tamanho: Long,
    /**
     * O catálogo de comandos que esta versão publica.
     *
     * Default `emptyList()`: sem catálogo publicado.
     */
    val comandos: List<ComandoPublicado> = emptyList(),
)
