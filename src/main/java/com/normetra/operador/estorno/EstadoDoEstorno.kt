package com.normetra.operador.estorno

import com.normetra.operador.dinheiro.ValorDigitado

/** O retrato inteiro da tela num instante. */
data class EstadoDoEstorno(
    val situacao: SituacaoDoEstorno = SituacaoDoEstorno.VERIFICANDO,
    val pagamentos: List<PagamentoNaLista> = emptyList(),
    val escolhido: PagamentoEstornavel? = null,
    val valor: ValorDigitado = ValorDigitado(),
    val motivo: String = "",
    val gravando: Boolean = false,
    val erro: String? = null,
    val confirmacao: String? = null
)
