package com.normetra.operador.documento

/**
 * O andamento de uma ação: se está em curso, a mensagem a mostrar e se falhou.
 */
internal data class Andamento(
    val ocupado: Boolean = false,
    val mensagem: String? = null,
    val falhou: Boolean = false,
)
