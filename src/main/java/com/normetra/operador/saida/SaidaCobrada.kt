package com.normetra.operador.saida

import com.normetra.operador.dinheiro.MeioDePagamento

import kotlin.time.Instant

/**
 * A saída cobrada: o cálculo mais o que foi cobrado e como.
 */
data class SaidaCobrada(
    /** O cálculo da saída. */
    val calculo: CalculoDaSaida.Calculado,
    val unidadeId: String,
    /** O caixa aberto nesta unidade no ato do pagamento, se houver. */
    val caixaId: String?,
    /** O quanto o cliente entregou; nulo quando não informado. */
    val recebido: Long?,
    /** O destino do carro ao fim da saída. */
    val destino: DestinoDoCarro = DestinoDoCarro.COM_O_CLIENTE,
    /** O meio de pagamento. */
    val meio: MeioDePagamento = MeioDePagamento.DINHEIRO,
    /** As partes do pagamento, em ordem de entrada; vazia quando não há divisão. */
    val partes: List<ParteDoPagamento> = emptyList(),
    /** O instante do pagamento; por padrão, a saída do [calculo]. */
    val pagoEm: Instant = calculo.saidaEm,
)
