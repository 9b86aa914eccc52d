package com.normetra.sync

/**
 * O aviso de uma linha do [EstadoDaConexao]: o [titulo] em cima e a [linha] que explica.
 */
public data class AvisoDeConexao(
    public val titulo: String,
    public val linha: String,
)
