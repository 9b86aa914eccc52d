package com.normetra.operador.caixa

import com.normetra.operador.dinheiro.ValorDigitado

/**
 * Rascunho do registro de movimento. [registrado] guarda o par
 * (tipo, valor) do último movimento registrado e [registradoId]
 * o identificador dele.
 */
data class EdicaoDoMovimento(
    val tipo: TipoDeMovimento = TipoDeMovimento.SANGRIA,
    val valor: ValorDigitado = ValorDigitado(),
    val motivo: String = "",
    val gravando: Boolean = false,
    val erro: String? = null,
    val registrado: Pair<TipoDeMovimento, Long>? = null,
    val registradoId: String? = null,
)
