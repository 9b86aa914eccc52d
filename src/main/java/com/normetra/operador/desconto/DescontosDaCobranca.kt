package com.normetra.operador.desconto

/** Os descontos da cobrança: a regra escolhida e o manual, ambos opcionais. */
data class DescontosDaCobranca(
    val escolhido: DescontoEscolhido? = null,
    val manual: DescontoManualDaSaida? = null,
)
