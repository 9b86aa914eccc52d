package com.normetra.operador.saida

import com.normetra.calculo.Tabela

/**
 * `versaoId`/`tabela` são a tabela usada para a entrada; `posteriorAEntrada` marca
 * que `tabela` foi publicada depois da entrada do carro.
 */
data class TabelaDaEntrada(
    val versaoId: String,
    val tabela: Tabela,
    val posteriorAEntrada: Boolean = false,
)
