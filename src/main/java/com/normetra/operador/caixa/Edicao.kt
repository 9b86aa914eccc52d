/*
 * Immutable editing state where every field has a default, so Edicao() is the blank state with
 * nothing saving, opening, failed or pending.
 */
package com.normetra.operador.caixa

import com.normetra.operador.dinheiro.ValorDigitado

internal data class Edicao(
    val valor: ValorDigitado = ValorDigitado(),
    val gravando: Boolean = false,
    val erro: String? = null,
    val contagem: Long? = null,
    val troca: TrocaPendente? = null,
    val fechado: String? = null,
    val abrindo: Boolean = false,
)
