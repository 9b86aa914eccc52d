package com.normetra.operador.pagamento

/**
 * O que o banco diz sobre a edição: a lista de pagamentos e quais acertos são
 * permitidos. A regra por origem mora em [permite].
 */
internal data class DoBancoDaEdicao(
    val pagamentos: List<PagamentoParaEditar>,
    val baixaManual: Boolean,
    val caixa: Boolean,
) {
    /**
     * Only origin "manual" uses baixaManual; every other origin, even unknown ones, uses caixa.
     */
    fun permite(pagamento: PagamentoParaEditar): Boolean =
        if (pagamento.origem == ORIGEM_MANUAL) baixaManual else caixa
}
