package com.normetra.operador.pagamento

import com.normetra.operador.caixa.ModoDoCaixa
import com.normetra.operador.dinheiro.MeioDePagamento

/**
 * Um pagamento como o operador precisa ve-lo para decidir se pode editar a forma.
 */
data class PagamentoParaEditar(
    val id: String,
    val meio: String,
    val origem: String,
    val status: String,
    val valor: Long,
    val pagoEm: String,
    val caixaId: String?,
    val comEstorno: Boolean,
    val edicoes: Int,
    /** Veio da maquininha. */
    val daMaquininha: Boolean = false,
    val modoDoCaixa: ModoDoCaixa = ModoDoCaixa.OPERADOR,
) {
    /**
     * The label comes from the raw meio string, so it exists even when meioConhecido is null. The
     * unknown-method block message relies on this. Edit limit example: edicoes 0 gives restantes
     * 2, edicoes 1 gives 1, and edicoes 3 gives 0.
     */
    val rotuloDoMeio: String get() = MeioDePagamento.rotuloDe(meio)

    /** Cada forma de pagamento pode ser editada ate 2 vezes. */
    val restantes: Int get() = (2 - edicoes).coerceAtLeast(0)

    /** O meio atual, se o app o conhece. */
    val meioConhecido: MeioDePagamento? get() = MeioDePagamento.entries.firstOrNull { it.valor == meio }

    /** Manual, ou integrado que nao veio da maquininha. */
    val origemEditavel: Boolean
        get() = origem == "manual" || origem == "integrado" && !daMaquininha

    /** So o pagamento manual pede os dados do cartao na troca. */
    val levaDadosDoCartao: Boolean get() = origem == "manual"

    /** Se a troca e possivel: origem editavel, aprovado, sem estorno e com meio conhecido. */
    val editavel: Boolean
        get() = origemEditavel && status == "aprovado" && !comEstorno && meioConhecido != null
}
