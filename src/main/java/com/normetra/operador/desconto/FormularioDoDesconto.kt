package com.normetra.operador.desconto

import com.normetra.operador.dinheiro.ValorDigitado

/** Estado do formulário do desconto. */
data class FormularioDoDesconto(
    val codigoDoVoucher: String = "",
    val buscandoVoucher: Boolean = false,
    val tipoDoManual: TipoDoManual = TipoDoManual.MANUAL,
    val valorDoManual: ValorDigitado = ValorDigitado(),
    val motivo: String = "",
    val pedindoAutorizacao: Boolean = false,
    val emailDoAutorizador: String = "",
    val senhaDoAutorizador: String = "",
    val autorizando: Boolean = false,
    val erro: String? = null,
)
