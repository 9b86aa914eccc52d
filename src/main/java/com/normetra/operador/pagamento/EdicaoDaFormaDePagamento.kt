package com.normetra.operador.pagamento

import com.normetra.operador.caixa.ModoDoCaixa
import com.normetra.operador.dinheiro.MeioDePagamento

/** Quantas vezes o meio de pagamento da mesma linha pode ser editado. */
internal const val MAXIMO_DE_EDICOES_DO_MEIO = 2

/** Origem das linhas de baixa manual. */
internal const val ORIGEM_MANUAL = "manual"

/** Origem das linhas integradas. */
internal const val ORIGEM_INTEGRADO = "integrado"

/** Status de pagamento aprovado. */
private const val APROVADO = "aprovado"

/** Os meios cujo lançamento traz dados de maquininha. */
private val CARTOES = setOf(MeioDePagamento.CREDITO, MeioDePagamento.DEBITO)

/** O pagamento só pode ir para dinheiro se tiver caixa vinculado ou se o modo
 *  for sem caixa. */
val PagamentoParaEditar.podeIrParaDinheiro: Boolean
    get() = caixaId != null || modoDoCaixa == ModoDoCaixa.SEM_CAIXA

/** Texto em branco vira null; o resto volta sem espaços nas pontas. */
internal fun opcional(texto: String): String? = texto.trim().ifEmpty { null }

/** Este meio traz dados do cartão? */
val MeioDePagamento.pedeDadosDoCartao: Boolean
    get() = this in CARTOES
