package com.normetra.operador.estadia

/**
 * All defaults give an empty search, nothing awaiting confirmation, not saving, no error and no
 * result.
 */
internal data class EdicaoDaTroca(
    val busca: String = "",
    /** A troca conferida, à espera da confirmação do operador. */
    val confirmacao: TrocaConferida? = null,
    val gravando: Boolean = false,
    val erro: String? = null,
    val concluida: String? = null,
)
