package com.normetra.operador.estorno

import com.normetra.operador.dinheiro.ValorDigitado

/** Estado da edição de um estorno. */
internal data class EdicaoDoEstorno(
    val escolhido: String? = null,
    val valor: ValorDigitado = ValorDigitado(),
    val motivo: String = "",
    val gravando: Boolean = false,
    val erro: String? = null,
    val confirmacao: String? = null
)
