package com.normetra.operador.caixa

/**
 * A situação do movimento junto com o [caixaId] a que ela se refere, se houver.
 */
internal data class LiberacaoDoMovimento(
    val situacao: SituacaoDoMovimento,
    val caixaId: String? = null
)
