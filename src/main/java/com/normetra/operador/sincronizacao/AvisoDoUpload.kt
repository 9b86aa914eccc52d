package com.normetra.operador.sincronizacao

/**
 * Notices count as non-money unless the caller sets dinheiro.
 */
data class AvisoDoUpload(
    val id: String,
    val texto: String,
    val tabela: String?,
    /**
     * Se o aviso trata de dinheiro.
     */
    val dinheiro: Boolean = false,
)
