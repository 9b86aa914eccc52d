package com.normetra.operador.saida

import com.normetra.operador.desconto.TipoDoManual

/**
 * Nome da linha de desconto no detalhamento da saída.
 */
const val LINHA_DO_DESCONTO = "desconto"

private const val MINUTOS_POR_HORA = 60

/**
 * 60 s × 1,000 ms. Declared Long so products with it are computed in Long and do not overflow Int.
 */
private const val MS_POR_MINUTO = 60_000L

/**
 * Aviso de que a fatura usou a primeira tabela publicada depois da entrada.
 */
const val TABELA_POSTERIOR_A_ENTRADA = "Tabela publicada depois da entrada: " +
    "valor pela primeira tabela posterior"

/**
 * Rótulo de cada manual, chaveado pelo valor do `TipoDoManual`.
 */
internal val rotulosDoManual: Map<String, String> =
    TipoDoManual.entries.associate { it.valor to it.rotulo }
