package com.normetra.operador.pagamento

import com.normetra.operador.dinheiro.MeioDePagamento

/**
 * O que a tela mostra em cada instante da edicao.
 */
data class EstadoDaEdicaoDoMeio(
    val situacao: SituacaoDaEdicaoDoMeio = SituacaoDaEdicaoDoMeio.VERIFICANDO,

    /** Os pagamentos, ja nos meios da edicao. */
    val pagamentos: List<PagamentoNaEdicao> = emptyList(),

    /** O pagamento que a pessoa escolheu corrigir. */
    val escolhido: PagamentoNaEdicao? = null,

    /** Os meios oferecidos, ja com o aviso de bloqueio de cada um. */
    val opcoes: List<OpcaoDoMeio> = emptyList(),

    // As escolhas de quem opera a tela.
    val novo: MeioDePagamento? = null,
    val nsu: String = "",
    val bandeira: String = "",
    val codigoAutorizacao: String = "",

    /** Marca que a edicao pede os dados do cartao. */
    val pedeCartao: Boolean = false,

    val confirmacao: String? = null,

    val gravando: Boolean = false,
    val erro: String? = null,
    val concluida: String? = null,
) {
    /**
     * Loading lasts exactly while the situation is VERIFICANDO; every other situation counts as
     * loaded.
     */
    val carregando get() = situacao == SituacaoDaEdicaoDoMeio.VERIFICANDO

    /** So tem o que escolher quando ha mais de um pagamento. */
    val escolheOutro get() = pagamentos.size > 1

    /**
     * False while loading, so the empty default list during VERIFICANDO is never read as having no
     * payments.
     */
    val semPagamentos get() = !carregando && pagamentos.isEmpty()
}
